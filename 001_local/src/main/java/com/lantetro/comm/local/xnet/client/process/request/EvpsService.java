package com.lantetro.comm.local.xnet.client.process.request;

import com.lantetro.common.kafka.dto.EvpsRouteInfo;
import com.lantetro.common.kafka.dto.KafkaEvpsServiceDto;
import com.lantetro.common.protocol.eEvpsOpCode;
import com.torvaren.common.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 응급차량 운행정보
 *  체계 -> 신호기
 */
public class EvpsService extends EvpsFrameData {

    /**
     * Constructor...
     * @param service : KafkaEvpsServiceDto
     */
    public EvpsService(KafkaEvpsServiceDto service) {
        super(eEvpsOpCode.EVPS_SERVICE.getValue(), service.getServiceId());

        /////////////////////////////////////////////////////////////////////////////////////
        // Evps Service Body Size...
        int routeList = service.getRouteList().size();
        // 180 fixed bytes: evNo 10, curLat/curLng 8, serviceNm 100, arrLat/arrLng 8, vehLen 4,
        // ocrNo 20, ocrType 20, arrTm 4, serviceDist 4, route count 2. Then 8 bytes per route
        // point. With 3 points: 180 + 24 = 204.
        int bodySize = 180 + (routeList * 8);

        body = ByteBuffer.allocate(bodySize);
        body.order(ByteOrder.BIG_ENDIAN);
        this.setLength(bodySize);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // evNo (10)

        byte[] evNoArr = new byte[10];
        // Text fields are copied into fixed arrays of 10, 100, 20 and 20 bytes, so each keeps its
        // width in the frame whatever the string length.
        ByteUtils.copyStringToByteArray(evNoArr, service.getEvNo());
        body.put(evNoArr);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // curLat Latitude // DUList[]로 주게 될 시, sizeof(double)
        body.putInt((int)(service.getCurLat() * 1000000)); // curLat (4) degree*1,000,000

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // curLng Longitude // DUList[]로 주게 될 시, sizeof(double)
        body.putInt((int)(service.getCurLng() * 1000000)); // curLng (4) degree*1,000,000

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // serviceNm (100)
        byte[] serviceNameArr = new byte[100];
        ByteUtils.copyStringToByteArray(serviceNameArr, service.getServiceNm());
        body.put(serviceNameArr);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // arrLat Latitude // DUList[]로 주게 될 시, sizeof(double)
        body.putInt((int)(service.getArrLat() * 1000000)); // arrLat (4) degree*1,000,000

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // arrLng Longitude // DUList[]로 주게 될 시, sizeof(double)
        body.putInt((int)(service.getArrLng() * 1000000)); // arrLng (4) degree*1,000,000

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // vehLen 차량 길이 (m단위)
        body.putInt(service.getVehLen()); // vehLen (4) unit : m

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // ocrNo (20)
        byte[] ocrNoArr = new byte[20];
        ByteUtils.copyStringToByteArray(ocrNoArr, service.getOcrNo());
        body.put(ocrNoArr);

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // ocrType (20)
        byte[] ocrTypeArr = new byte[20];
        ByteUtils.copyStringToByteArray(ocrTypeArr, service.getOcrType());
        body.put(ocrTypeArr);

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // arrTm 예상 총 도착 시간 (secs)
        body.putInt(service.getArrTm()); // arrTm (4)

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // serviceDist  총 이동거리 (m)
        body.putInt(service.getServiceDist()); // serviceDist (4) unit : m

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        // routeList
        body.putShort((short)(routeList & 0xFFFF)); // routeList (2)

        // Route points follow the count in list order. Each is sent as latitude then longitude, in
        // degrees times 1,000,000 truncated to int.
        for(int ii = 0; ii < routeList; ii++) {
            EvpsRouteInfo routeInfo = service.getRouteList().get(ii);

            ///////////////////////////////////////////////////////////////////////////////////////////////////
            // lat Latitude // DUList[]로 주게 될 시, sizeof(double)
            body.putInt((int)(routeInfo.getLat() * 1000000)); // lat (4) degree*1,000,000

            ///////////////////////////////////////////////////////////////////////////////////////////////////
            // lng Longitude // DUList[]로 주게 될 시, sizeof(double)
            body.putInt((int)(routeInfo.getLng() * 1000000)); // lng (4) degree*1,000,000
        }
    }

    @Override
    public String getMsgType() {
        return "EvpsService";
    }

    @Override
    public ByteBuffer getByteBuffer() {

        ByteBuffer frame =  ByteBuffer.allocate(this.getHeadSize() + this.getBodySize());
        frame.put(this.getHeadBuffer().array());
        frame.put(this.getBodyBuffer().array());

        return frame;
    }
}
