/*
 * Tests how EvpsCenter gathers frame bytes and how update merges a reloaded row.
 */
package com.lantetro.common.dto;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class EvpsCenterTest {

    @Test
    void gathersTheFramesOfOneMessageAndStartsEmptyAfterAClear() {
        EvpsCenter center = EvpsCenter.builder().centerId("186").netState(new NetState()).build();

        center.addServiceBuffer(new byte[] {1, 2, 3});
        // The second append builds a 5-byte buffer, 3 old bytes plus 2 new ones, copying the old
        // array first.
        center.addServiceBuffer(new byte[] {4, 5});
        assertThat(center.getServiceBuffer().array()).containsExactly(1, 2, 3, 4, 5);

        // After a clear the buffer is null, so the next append starts from size 0 and holds only
        // the new bytes.
        center.clearServiceBuffer();
        center.addServiceBuffer(new byte[] {9});
        assertThat(center.getServiceBuffer().array()).containsExactly(9);
    }

    @Test
    void updateTakesTheRowsSettingsAndKeepsTheLink() {
        NetState netState = new NetState();
        EvpsCenter center = EvpsCenter.builder().centerId("186").centerNm("old").ipAddress("127.0.0.1")
                .useYn(true).dump(true).netState(netState).build();

        // The new row brings its own NetState and leaves dump false; update has to ignore both.
        center.update(EvpsCenter.builder().centerId("186").centerNm("new").ipAddress("127.0.0.9")
                .useYn(false).netState(new NetState()).build());

        assertThat(center.getCenterNm()).isEqualTo("new");
        assertThat(center.getIpAddress()).isEqualTo("127.0.0.9");
        assertThat(center.isUseYn()).isFalse();
        // dump stays true even though the new row left it false.
        assertThat(center.isDump()).isTrue();
        // isSameAs checks identity, so the original link object is kept, not merely an equal one.
        assertThat(center.getNetState()).isSameAs(netState);
    }
}
