/*
 * Binds the comm server address and timing settings from properties under the "application"
 * prefix, with built-in defaults for any setting not given. After binding, init() forces the three
 * timing values into fixed ranges and logs the result. The class also turns off Spring Boot's
 * DataSource auto-configuration, so no JDBC DataSource is configured automatically.
 */
package com.lantetro.comm.local.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@EnableAutoConfiguration(exclude={DataSourceAutoConfiguration.class})
@ConfigurationProperties(prefix = "application")
public class ApplicationConfig {

	private final static Logger log = LoggerFactory.getLogger(ApplicationConfig.class);
	
	// These initial values are used when a property is absent, because binding overwrites a field
	// only through its setter.
	private String processId="evps-comm-local";
	private String regionId="186";
	private String serverIp="10.4.4.51";
	private int serverPort=7800;
	private int connectionTimeout=5;
	private int retryConnectSeconds=60;
	private int netPingSeconds=30;

	@PostConstruct
	private void init() {
		// connectionTimeout is held to the range 5..10: for example, 3 becomes 5 and 15 becomes
		// 10.
		if(connectionTimeout < 5) connectionTimeout=5;
		if(connectionTimeout > 10) connectionTimeout=10;
		// retryConnectSeconds is not a plain clamp. Values below 5 become 10, values above 60
		// become 60, and 5..60 is kept as given. So 4 turns into 10, while 5 stays 5.
		if(retryConnectSeconds < 5) retryConnectSeconds=10;
		if(retryConnectSeconds > 60) retryConnectSeconds=60;
		// netPingSeconds is held to the range 30..60: for example, 10 becomes 30 and 90 becomes
		// 60.
		if(netPingSeconds < 30) netPingSeconds=30;
		if(netPingSeconds > 60) netPingSeconds=60;

	    // netPingSeconds gets no line of its own here; it appears in the toString() output logged
	    // at the end.
	    log.info("[{}] -------------------------", getClass().getSimpleName());
		log.info("[{}]           server Ip: {}", getClass().getSimpleName(), serverIp);
		log.info("[{}]         server Port: {}", getClass().getSimpleName(), serverPort);
		log.info("[{}]   ConnectionTimeout: {}", getClass().getSimpleName(), connectionTimeout);
		log.info("[{}] RetryConnectSeconds: {}", getClass().getSimpleName(), retryConnectSeconds);
		log.info("{}", this);
	}
	
	public String getProcessId() {
		return processId;
	}
	public String getRegionId() {
		return regionId;
	}
	public String getServerIp() {
		return serverIp;
	}
	public int getServerPort() {
		return serverPort;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public int getRetryConnectSeconds() {
		return retryConnectSeconds;
	}
	public int getNetPingSeconds() {
		return netPingSeconds;
	}
	
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	public void setRetryConnectSeconds(int retryConnectSeconds) {
		this.retryConnectSeconds = retryConnectSeconds;
	}
	public void setNetPingSeconds(int netPingSeconds) {
		this.netPingSeconds = netPingSeconds;
	}

	// toString() reads through the getters, so it shows the values after init() has clamped them.
	@Override
	public String toString() {
		return "ApplicationConfig(processId=" + this.getProcessId() + ", regionId=" + this.getRegionId() 
		    + ", serverIp=" + this.getServerIp() + ", serverPort=" + this.getServerPort() 
		    + ", connectionTimeout=" + this.getConnectionTimeout() 
		    + ", retryConnectSeconds=" + this.getRetryConnectSeconds() 
		    + ", netPingSeconds=" + this.getNetPingSeconds() + ")";
	}
	
	
}
