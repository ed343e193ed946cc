/*
 * Holds one center's connection settings together with its runtime state: a packet sequence, a
 * NetState and the time of the last successful send. sendData writes a frame to the channel kept
 * in NetState and waits until the write finishes. channelOpened reports whether that channel
 * exists and the state equals 4. Both methods read netState, so it must be set, for example by
 * setCenter, before either is called.
 */
package com.lantetro.comm.local.dto;

import com.lantetro.comm.local.xnet.client.process.request.EvpsFrameData;
import com.lantetro.common.dto.NetState;

import io.netty.channel.ChannelFuture;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class CenterDto implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(CenterDto.class);
	
	private static final long serialVersionUID = 1L;
	
	private int idx;
	private String centerId;
	private String centerInfo;
	private String ipAddress;
	private int commPort;
	private String datexUser;
	private String datexPasswd;
	private int heartBeat;
	private int resTime;
	private int datagramSize;
	private boolean commLogging;
	private PacketSequence seq;
	private NetState netState;
	private long lastCommTm;

	/**
	 * Copies every setting and lastCommTm from dto, but gives this object a new PacketSequence
	 * (starting at 1) and a new NetState. As a result, any channel or sequence held here before is
	 * dropped and nothing is shared with dto.
	 */
	public void setCenter(CenterDto dto) {
		this.idx = dto.getIdx();
		this.centerId = dto.getCenterId();
		this.centerInfo = dto.getCenterInfo();
		this.ipAddress = dto.getIpAddress();
		this.commPort = dto.getCommPort();
		this.datexUser = dto.getDatexUser();
		this.datexPasswd = dto.getDatexPasswd();
		this.heartBeat = dto.getHeartBeat();
		this.resTime = dto.getResTime();
		this.datagramSize = dto.getDatagramSize();
		this.commLogging = dto.isCommLogging();
		this.lastCommTm = dto.getLastCommTm();
		this.seq = new PacketSequence();
		this.netState = new NetState();
	}
	
	/**
	 * Log lines are keyed by centerId.
	 */
	public String getLogKey() {
		return this.centerId;
	}

	// 데이터 전송.
	public boolean sendData(EvpsFrameData data) {
		// channel is active?
		if(netState.getChannel() == null) {
			log.warn("SEND: [{}, {}]. Channel closed. {}.", this.centerId, this.ipAddress, data.getMsgType());	
			return false;
		}
	
		// The caller's thread blocks until the write completes, and interrupts are ignored while
		// it waits.
		ChannelFuture f = netState.getChannel().writeAndFlush(data.getByteBuffer());
		f.awaitUninterruptibly();
		// After the wait the future is done, so the outcome depends on isSuccess(). A failed write
		// returns false and leaves lastCommTm unchanged.
		if ( (f.isDone() == false) || (f.isSuccess() == false)){
			log.error("SEND: [{}, {}]. Packet send Failed. {}. will be closed.", 
				this.centerId, this.ipAddress, data.getMsgType());
			return false;
		}
		// lastCommTm moves forward only when a send succeeds.
		this.lastCommTm = System.currentTimeMillis();
		log.info("SEND: [{}, {}]. Packet send Ok. {}.", this.centerId, this.ipAddress, data.getMsgType());
		return true;
	}

	// channel opened?
	public boolean channelOpened() {
		// Both checks must pass: a channel that exists but has any state other than 4 counts as
		// not open.
		if (netState.getChannel() == null || netState.getState() != 4)	
			return false;
		return true;
	}

}
