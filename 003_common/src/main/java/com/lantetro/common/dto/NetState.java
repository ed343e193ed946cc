/*
 * Tracks one peer's TCP link. connect and disConnect switch state between 1 and 0 under the
 * object's lock, keep the Netty channel, count connections and stamp connect and disconnect times.
 * isActive reads the volatile fields without that lock and also asks the channel itself.
 * getLastCommTimeString reports the later of the send and receive stamps.
 */
package com.lantetro.common.dto;

import io.netty.channel.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;

/**
 * Link state of one peer. state is 0 while the link is down and 1 while a channel is bound.
 */
@Getter
public class NetState {

    private volatile int state = 0;
    private volatile Channel channel;
    private int connectCount;
    private long connectTime;
    private long disconnectTime;
    private long lastSendTime;
    private long lastRecvTime;

    public synchronized void connect(Channel channel) {
        this.channel = channel;
        this.state = 1;
        this.connectCount++;
        this.connectTime = System.currentTimeMillis();
    }

    public synchronized void disConnect() {
        this.channel = null;
        this.state = 0;
        this.disconnectTime = System.currentTimeMillis();
    }

    public boolean isActive() {
        // The channel is read once into a local, so a concurrent disConnect that nulls the field
        // cannot slip in between the null check and the isActive call.
        Channel ch = channel;
        return state != 0 && ch != null && ch.isActive();
    }

    public void setLastSendTime() {
        this.lastSendTime = System.currentTimeMillis();
    }

    public void setLastRecvTime() {
        this.lastRecvTime = System.currentTimeMillis();
    }

    public String getConnectTimeString() {
        return timeString(connectTime);
    }

    public String getDisconnectTimeString() {
        return timeString(disconnectTime);
    }

    public String getLastCommTimeString() {
        return timeString(Math.max(lastSendTime, lastRecvTime));
    }

    private static String timeString(long time) {
        // A time of zero means the event never happened and prints as a dash.
        return time == 0 ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
