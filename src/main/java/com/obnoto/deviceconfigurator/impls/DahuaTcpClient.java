/*
 * Implements a JSON-over-TCP RPC client: the constructor opens a socket, starts a reader thread
 * and logs in, after which callers send requests through call() or the wrappers for device type,
 * network settings and keep-alive. call() registers a future under the message id in waitingCalls,
 * writes a hex-built header plus the JSON body, and blocks up to TIMEOUT ms. The reader thread
 * reassembles JSON from incoming packets, completes the future whose id matches, and hands
 * unmatched messages to the async listener. login() sets the session id and message counter that
 * all later calls share, and close() shuts stream, thread and socket and notifies the close
 * listener.
 */
package com.obnoto.deviceconfigurator.impls;

import com.obnoto.deviceconfigurator.utils.MacAddressUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class DahuaTcpClient implements Closeable {
	
	/**
	 * Holds the code field Gson binds from a response's error key.
	 */
	public static class DahuaError {
		String code;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return "[code: " + code + "]";
		}
		
	}
	
	/**
	 * Gson target for every incoming message; its id decides whether it answers a pending call or
	 * goes to the async listener.
	 */
	public static class DahuaResponse {
		/**
		 * Bound as an untyped Object, so Gson yields Boolean, Double, String, List or Map; callers
		 * compare with Boolean.TRUE or cast to Number.
		 */
		private Object result;
		private String method;
		private Integer callback;
		/**
		 * Raw map from the params key, with nested objects arriving as maps, which getSettings
		 * relies on for the table entry; the empty initial map stays only when the key is absent.
		 */
		private Map params = new HashMap<>();
		private DahuaError error;
		private Long id;
		private Long session;
		/**
		 * @return the result
		 */
		public Object getResult() {
			return result;
		}
		/**
		 * @param result the result to set
		 */
		public void setResult(Object result) {
			this.result = result;
		}
		/**
		 * @return the params
		 */
		public Map getParams() {
			return params;
		}
		/**
		 * @param params the params to set
		 */
		public void setParams(Map params) {
			this.params = params;
		}
		/**
		 * @return the error
		 */
		public DahuaError getError() {
			return error;
		}
		/**
		 * @param error the error to set
		 */
		public void setError(DahuaError error) {
			this.error = error;
		}
		/**
		 * @return the id
		 */
		public Long getId() {
			return id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(Long id) {
			this.id = id;
		}
		/**
		 * @return the session
		 */
		public Long getSession() {
			return session;
		}
		/**
		 * @param session the session to set
		 */
		public void setSession(Long session) {
			this.session = session;
		}
		/**
		 * @return the method
		 */
		public String getMethod() {
			return method;
		}
		/**
		 * @param method the method to set
		 */
		public void setMethod(String method) {
			this.method = method;
		}
		/**
		 * @return the callback
		 */
		public Integer getCallback() {
			return callback;
		}
		/**
		 * @param callback the callback to set
		 */
		public void setCallback(Integer callback) {
			this.callback = callback;
		}
		@Override
		public String toString() {
			return "[ID: " + id + ", session: " + session + ", method: " + method + ", callback: " + callback + ", result: " + result
					+ ", error: " + error + "]";
		}
		
	}
	
	/**
	 * Outgoing request serialized field by field with Gson, so field names are the JSON keys; null
	 * fields such as an unset id, object or params are left out of the text under Gson's default
	 * settings.
	 */
	public static class DahuaCall {
		private Long id;
		private String method;		
		private Object object;
		private Map<String, Object> params = new HashMap<>();
		private Long session;
		
		public DahuaCall() {
			this(null);
		}
		
		/**
		 * Starts with a new mutable HashMap so callers can put params after construction, as
		 * login() does.
		 */
		public DahuaCall(String method) {
			this(method, new HashMap());
		}
		
		public DahuaCall(String method, Map params) {
			this(method, null, params);
		}
		
		/**
		 * object carries the instance number from configManager.factory.instance for the
		 * configManager calls; a null params map is dropped from the JSON.
		 */
		public DahuaCall(String method, Object object, Map params) {
			this.method = method;
			this.object = object;
			this.params = params;
		}
		
		/**
		 * @return the id
		 */
		public Long getId() {
			return id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(Long id) {
			this.id = id;
		}
		/**
		 * @return the method
		 */
		public String getMethod() {
			return method;
		}
		/**
		 * @param method the method to set
		 */
		public void setMethod(String method) {
			this.method = method;
		}
		/**
		 * @return the object
		 */
		public Object getObject() {
			return object;
		}
		/**
		 * @param object the object to set
		 */
		public void setObject(Object object) {
			this.object = object;
		}
		/**
		 * @return the params
		 */
		public Map<String, Object> getParams() {
			return params;
		}
		/**
		 * @param params the params to set
		 */
		public void setParams(Map<String, Object> params) {
			this.params = params;
		}
		/**
		 * @return the session
		 */
		public Long getSession() {
			return session;
		}
		/**
		 * @param session the session to set
		 */
		public void setSession(Long session) {
			this.session = session;
		}
		
		@Override
		public String toString() {
			return "[ID: " + id + ", session: " + session + ", method: " + method + ", object: " + object + "]";
		}
		
	}
	
	/**
	 * Binds one interface table; fields keep their capitalized names because Gson maps field names
	 * directly to JSON keys, so renaming one changes what is read and sent. The initializers are
	 * the defaults for keys Gson does not find and for the new table built in setSettingsTo.
	 */
	public static class EthConfig {
		
		private String DefaultGateway = "";
		private Boolean DhcpEnable = false;
		private Boolean DnsAutoGet = false;
		private Boolean Enable = true;
		private Boolean EnableDhcpReservedIP = false;
		private String IPAddress; 
		private Integer MTU = 1500;
		private String NetMode = "";
		private String PhysicalAddress;
		private String SubnetMask;
		private String Type = "";
		/**
		 * @return the defaultGateway
		 */
		public String getDefaultGateway() {
			return DefaultGateway;
		}
		/**
		 * @param defaultGateway the defaultGateway to set
		 */
		public void setDefaultGateway(String defaultGateway) {
			DefaultGateway = defaultGateway;
		}
		/**
		 * @return the dhcpEnable
		 */
		public Boolean getDhcpEnable() {
			return DhcpEnable;
		}
		/**
		 * @param dhcpEnable the dhcpEnable to set
		 */
		public void setDhcpEnable(Boolean dhcpEnable) {
			DhcpEnable = dhcpEnable;
		}
		/**
		 * @return the dnsAutoGet
		 */
		public Boolean getDnsAutoGet() {
			return DnsAutoGet;
		}
		/**
		 * @param dnsAutoGet the dnsAutoGet to set
		 */
		public void setDnsAutoGet(Boolean dnsAutoGet) {
			DnsAutoGet = dnsAutoGet;
		}
		/**
		 * @return the enable
		 */
		public Boolean getEnable() {
			return Enable;
		}
		/**
		 * @param enable the enable to set
		 */
		public void setEnable(Boolean enable) {
			Enable = enable;
		}
		/**
		 * @return the enableDhcpReservedIP
		 */
		public Boolean getEnableDhcpReservedIP() {
			return EnableDhcpReservedIP;
		}
		/**
		 * @param enableDhcpReservedIP the enableDhcpReservedIP to set
		 */
		public void setEnableDhcpReservedIP(Boolean enableDhcpReservedIP) {
			EnableDhcpReservedIP = enableDhcpReservedIP;
		}
		/**
		 * @return the iPAddress
		 */
		public String getIPAddress() {
			return IPAddress;
		}
		/**
		 * @param iPAddress the iPAddress to set
		 */
		public void setIPAddress(String iPAddress) {
			IPAddress = iPAddress;
		}
		/**
		 * @return the mTU
		 */
		public Integer getMTU() {
			return MTU;
		}
		/**
		 * @param mTU the mTU to set
		 */
		public void setMTU(Integer mTU) {
			MTU = mTU;
		}
		/**
		 * @return the netMode
		 */
		public String getNetMode() {
			return NetMode;
		}
		/**
		 * @param netMode the netMode to set
		 */
		public void setNetMode(String netMode) {
			NetMode = netMode;
		}
		/**
		 * @return the physicalAddress
		 */
		public String getPhysicalAddress() {
			return PhysicalAddress;
		}
		/**
		 * @param physicalAddress the physicalAddress to set
		 */
		public void setPhysicalAddress(String physicalAddress) {
			PhysicalAddress = physicalAddress;
		}
		/**
		 * @return the subnetMask
		 */
		public String getSubnetMask() {
			return SubnetMask;
		}
		/**
		 * @param subnetMask the subnetMask to set
		 */
		public void setSubnetMask(String subnetMask) {
			SubnetMask = subnetMask;
		}
		/**
		 * @return the type
		 */
		public String getType() {
			return Type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			Type = type;
		}
		
		
	}
	
	/**
	 * Top-level Network table; only eth0 is bound as an interface, and Gson ignores any other keys
	 * in the device table.
	 */
	public static class DahuaNetworkConfig {
		
		private String DefaultInterface = "eth0";
		private String Domain = "";
		private String Hostname = "";
		private EthConfig eth0 = new EthConfig();
		
		/**
		 * @return the defaultInterface
		 */
		public String getDefaultInterface() {
			return DefaultInterface;
		}
		/**
		 * @param defaultInterface the defaultInterface to set
		 */
		public void setDefaultInterface(String defaultInterface) {
			DefaultInterface = defaultInterface;
		}
		/**
		 * @return the domain
		 */
		public String getDomain() {
			return Domain;
		}
		/**
		 * @param domain the domain to set
		 */
		public void setDomain(String domain) {
			Domain = domain;
		}
		/**
		 * @return the hostname
		 */
		public String getHostname() {
			return Hostname;
		}
		/**
		 * @param hostname the hostname to set
		 */
		public void setHostname(String hostname) {
			Hostname = hostname;
		}
		/**
		 * @return the eth0
		 */
		public EthConfig getEth0() {
			return eth0;
		}
		/**
		 * @param eth0 the eth0 to set
		 */
		public void setEth0(EthConfig eth0) {
			this.eth0 = eth0;
		}
		
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(DahuaTcpClient.class);

	private static final boolean PRINT_TEXTS = false;
	
	/**
	 * Milliseconds, used both for the connect timeout and for the wait on each call's response.
	 */
	private static final int TIMEOUT = 3000;

	/**
	 * Bytes skipped at the start of each message's first packet before the JSON text begins.
	 */
	private static final int HEADER_PREFIX_CHAR_LENGTH = 32;

	/**
	 * Hex templates for the header sent before each body; $id$ takes the digits from toHexCallId
	 * and both $ln$ slots take the byte-swapped body length from sendData, giving 64 hex digits,
	 * i.e. 32 bytes, for a four-digit id. HEADER_V1 is chosen only when the id string equals 01.
	 */
	private static final String HEADER_V1 = "200000004448495000000000$id$0000$ln$000000000000$ln$000000000000";

	private static final String HEADER_Vx = "20000000444849508ebd4500$id$0000$ln$000000000000$ln$000000000000";
	
	private final String ip;
	private final int port;
	private final String login;
	private final String password;
	
	private final Closeable socket;
	private final InputStream is;
	private final OutputStream os;
	private final Consumer<DahuaResponse> asyncMessageListener;
	private final Consumer<DahuaTcpClient> socketCloseListener;
	
	/**
	 * call() adds each future before sending; the reader thread removes and completes it when a
	 * message with that id arrives.
	 */
	private final Map<Long, CompletableFuture<DahuaResponse>> waitingCalls = new HashMap<>();

	/**
	 * Null until the first login reply; afterwards call() stamps it on every request.
	 */
	private Long session;
	/**
	 * Id of the first successful keep-alive, reused by later ping() calls.
	 */
	private Long pingCallId;
	private String passwordForSession;

	/**
	 * login() resets it to 1 both before and after the handshake.
	 */
	private AtomicLong currentMessageId;

	private Thread accepterThread;	
	
	/**
	 * The reader must be running before login(), because login() blocks on replies only that
	 * thread delivers. Any failure closes what was opened and rethrows the original exception.
	 */
	public DahuaTcpClient(String ip, int port, String login, String password,
					Consumer<DahuaResponse> asyncMessageListener,
					Consumer<DahuaTcpClient> socketCloseListener) throws Exception {		
		this.ip = ip;
		this.port = port;
		this.login = login;
		this.password = password;
		this.socketCloseListener = socketCloseListener;
		this.asyncMessageListener = asyncMessageListener;
		try {
			Socket socketS = new Socket();
			socketS.connect(new InetSocketAddress(ip, port), TIMEOUT);
			
			this.is = socketS.getInputStream();
			this.os = socketS.getOutputStream();
			this.socket = socketS;
			// start socket listen thread 
			accepterThread = new Thread() {
			
				private final Gson gson = new Gson();
				private final Object lock = new Object();
				// Up to 10 KiB per read; a longer message arrives over several reads and is joined
				// in msgRead.
				private final byte[] buffer = new byte[10*1024];
				// JSON text of the message in progress; null means the next packet starts a new
				// message and still carries the header.
				private StringBuffer msgRead = null;
				
				{
					setName("Dahua TCP client thread");
				}
				
				@Override
				public void run() {
					try {
						while(!Thread.currentThread().isInterrupted()) {
						
							// Blocks until bytes arrive; -1 at end of stream, or an exception once
							// close() shuts the stream, ends the loop.
							int read = is.read(buffer);
							if(read <= 0) {
								break;
							}
							byte[] data = Arrays.copyOfRange(buffer, 0, read);
							DahuaResponse resp = null;
							synchronized(lock) {
								try {
									boolean firstPacketOfMessage = msgRead == null;
									if(firstPacketOfMessage) {
										msgRead = new StringBuffer();
									}
									// Only a message's first packet has the header, so
									// continuation packets are appended whole.
									int startReadFrom = firstPacketOfMessage ? HEADER_PREFIX_CHAR_LENGTH : 0; 
									for(int i = startReadFrom; i < data.length; ++i) {
										// Each byte is cast straight to a char, so only ASCII text
										// comes through unchanged.
										msgRead.append((char) data[i]);
									}
									
									try {
										// Parsing after every packet is how a message's end is
										// found: incomplete JSON throws and the text is kept for
										// the next read, while a successful parse closes the
										// message.
										resp = gson.fromJson(msgRead.toString(), DahuaResponse.class);
									} catch(JsonSyntaxException ex) {
										// wait next packet!
										continue;
									}
									msgRead = null;
								} catch(Exception ex) {
									// Any other failure drops the partial text, so the next packet
									// is treated as the start of a new message.
									LOG.error("Error when parsing incomming message: '" + new String(data) + "' and having data: " + msgRead, ex);
									msgRead = null;
								}
							}
							
							
							if(resp != null) {
								// Removing rather than reading matches each id at most once; a
								// reply whose id no caller waits on, or that has no id, goes to
								// the async listener.
								CompletableFuture<DahuaResponse> future = waitingCalls.remove(resp.id);
								if(future != null) {
									future.complete(resp);
								} else {
									processAsyncResponse(resp);
								}
							}
						}
						// Leaving the loop, by end of stream or interrupt, becomes an exception so
						// every exit reaches the close() below, which also notifies the close
						// listener.
						throw new IOException("Stream was closed from device");
						
					} catch(Exception ex) {
						ex.printStackTrace();
						close();
					}
				}
			};
			accepterThread.start();
			
			// do login
			login();
			
			
		} catch(Exception ex) {
			// Fields not yet assigned are still null here, which is why close() null-checks each
			// one.
			close();
			throw ex;
		}
	}
	
	/**
	 * Two-round login: the first global.login, with an empty password, returns the session, realm
	 * and random values; the second sends the digest of the real password built from them. The
	 * session is stored between rounds, so the second request carries it.
	 */
	private void login() throws Exception {
		this.currentMessageId = new AtomicLong(1);
		
		DahuaCall msgLogin = new DahuaCall("global.login");
		msgLogin.getParams().put("clientType", "Dahua3.0-RPC");
		msgLogin.getParams().put("ipAddr", ip);
		msgLogin.getParams().put("password", "");
		msgLogin.getParams().put("stochasticId", "0");
		msgLogin.getParams().put("userName", login);
		
		DahuaResponse resp = call(msgLogin);
		this.session = resp.session;
		
		this.passwordForSession = getPassword(login, 
				resp.params.get("realm").toString(), 
				password, resp.params.get("random").toString());
		
		DahuaCall msgLogin2 = new DahuaCall("global.login");
		msgLogin2.getParams().put("authorityType", "Default");
		msgLogin2.getParams().put("clientType", "Dahua3.0-RPC");
		msgLogin2.getParams().put("ipAddr", ip);
		msgLogin2.getParams().put("password", passwordForSession);
		msgLogin2.getParams().put("userName", login);
		
		resp = call(msgLogin2);
		// Ids restart at 1 after the handshake, so the first call after login reuses id 1.
		this.currentMessageId = new AtomicLong(1);
		
		// ready
	}
	
	public String getDeviceType() throws Exception {
		DahuaResponse resp = call(new DahuaCall("magicBox.getDeviceType"));
		// Concatenating with an empty string turns a missing type into the text null instead of
		// throwing.
		return "" + resp.getParams().get("type");
	}
	
	/**
	 * Reads the Network table through a temporary config instance: factory.instance yields a
	 * number, getConfig passes it as the call's object, and destroy is sent before the result
	 * check so the instance is released even when getConfig reports failure.
	 */
	@SuppressWarnings("unchecked")
	public DahuaNetworkConfig getSettings() throws Exception {
		// create config instance
	    Integer opNumber = ((Number) call(new DahuaCall("configManager.factory.instance")).getResult()).intValue();
		// get current config
		DahuaResponse resp = call(new DahuaCall("configManager.getConfig", opNumber, Collections.singletonMap("name", "Network")));
		// destroy service
		call(new DahuaCall("configManager.destroy", opNumber, null));		
		// Any result other than true is reported with the whole response.
		if(!Boolean.TRUE.equals(resp.result)) {
			throw new Exception("Unexpected result " + resp);
		}
		
		// The table arrives as nested maps; writing it back to JSON and parsing that into
		// DahuaNetworkConfig binds it by field name.
		Map cfg = (Map) resp.getParams().get("table");
		// fill in config
		return new Gson().fromJson(new Gson().toJson(cfg), DahuaNetworkConfig.class);
	}
	
	/**
	 * Sends a fresh Network table carrying the new address, mask and gateway plus the current MTU
	 * and MAC; every other field goes out with the EthConfig and DahuaNetworkConfig defaults, not
	 * the device's current values.
	 */
	@SuppressWarnings("unchecked")
	public void setSettingsTo(String ip, String mask, String gateway) throws Exception {		
		DahuaNetworkConfig cfgCurrent = getSettings();
		
		DahuaNetworkConfig cfgNew = new DahuaNetworkConfig();
		cfgNew.eth0.MTU = cfgCurrent.eth0.MTU;
		cfgNew.eth0.PhysicalAddress = cfgCurrent.eth0.PhysicalAddress;
		cfgNew.eth0.IPAddress = ip;
		cfgNew.eth0.DefaultGateway = gateway;
		cfgNew.eth0.SubnetMask = mask;
		// this.ip is the address the client connected to, not the new ip parameter; the fallback
		// MAC comes from MacAddressUtils for that address when the device reported none.
		if(Strings.isNullOrEmpty(cfgNew.eth0.PhysicalAddress)) {
			cfgNew.eth0.PhysicalAddress = MacAddressUtils.getMacAddrHost(this.ip);
		}
		// Gateway is the only address value allowed to be empty.
		Objects.requireNonNull(Strings.emptyToNull(cfgNew.eth0.IPAddress), "Empty IP");
		Objects.requireNonNull(Strings.emptyToNull(cfgNew.eth0.SubnetMask), "Empty Mask");
		Objects.requireNonNull(Strings.emptyToNull(cfgNew.eth0.PhysicalAddress), "Empty MAC");
		Objects.requireNonNull(cfgNew.eth0.MTU, "Empty MTU");
		
		Map params = new HashMap<>();
		params.put("name", "Network");
		params.put("table", cfgNew);
		
		// create config instance
	    Integer opNumber = ((Number) call(new DahuaCall("configManager.factory.instance")).getResult()).intValue();
	    // update config
		DahuaResponse resp = call(new DahuaCall("configManager.setConfig", opNumber, params));
		// Only destroy and the result check are covered: a TimeoutException there is logged and
		// swallowed, which also skips the result check, while a timeout on setConfig itself
		// propagates.
		try {
			// destroy instance
			call(new DahuaCall("configManager.destroy", opNumber, null));
			// result
			if(!Boolean.TRUE.equals(resp.result)) {
				throw new Exception("Unexpected result " + resp);
			}
		} catch(TimeoutException ex) {
			LOG.info("Timeout exception, but this is expected here", ex);
		}
		
	}
	
	/**
	 * Sends global.keepAlive with a timeout param of 10; the first reply's id is kept, so every
	 * later ping goes out under that same id.
	 */
	public void ping() throws Exception {		
		DahuaCall c = new DahuaCall("global.keepAlive", Collections.singletonMap("timeout", 10));
		if(pingCallId != null) {
			c.setId(pingCallId);
		}
		DahuaResponse resp = call(c);
		if(!resp.result.equals(Boolean.TRUE)) {
			throw new Exception("Unexpected result: " + resp);
		}
		if(pingCallId == null) {
			pingCallId = resp.getId();
		}
	}
	
	
	/**
	 * Blocking request: assigns an id unless one is preset, stamps the session, registers a
	 * future, sends, and waits up to TIMEOUT ms; a reply that misses the deadline surfaces as
	 * TimeoutException from get.
	 */
	public DahuaResponse call(DahuaCall call) throws Exception {
		// With the counter at 5 and no preset id, this call gets 5 and the counter moves to 6.
		long messageCallId = call.getId() != null ? call.getId() : currentMessageId.getAndIncrement();
		call.setId(messageCallId);
		
		if(session != null) {
			call.setSession(session);
		}
		
		// Registered before sending so a reply that arrives at once still finds its future.
		CompletableFuture<DahuaResponse> respFuture = new CompletableFuture<DahuaTcpClient.DahuaResponse>();
		// execute
		waitingCalls.put(messageCallId, respFuture);
		// send
		String data = new Gson().toJson(call);
		// Id 26 goes into the header as 001a.
		sendData(data, toHexCallId(messageCallId), os);
		// wait for answer
		DahuaResponse response = respFuture.get(TIMEOUT, TimeUnit.MILLISECONDS);
		if(response == null) {
			throw new Exception("Response to call not received in time");
		}
		return response;
	}
	

	/**
	 * Messages with no waiting caller are dropped when no listener was given.
	 */
	private void processAsyncResponse(DahuaResponse response) {
		if(asyncMessageListener != null) {
			asyncMessageListener.accept(response);
		}
	}
	
	/**
	 * Runs from the caller, from the reader thread when its loop ends, and from a failed
	 * constructor; every run notifies the close listener.
	 */
	@Override
	public void close() {
		// The interrupt flag is only checked between reads; closing the streams below is what ends
		// a read already blocked.
		if(accepterThread != null && accepterThread.isAlive()) {
			accepterThread.interrupt();
		}
		if(os != null) {
			try {
				os.close();
			} catch(IOException ex) {}
		}
		if(is != null) {
			try {
				is.close();
			} catch(IOException ex) {}
		}
		if(socket != null) {
			try {
				socket.close();
			} catch(IOException ex) {}
		}
		if(socketCloseListener != null) {
			socketCloseListener.accept(this);
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, e.g. 2c01 into 0x2c, 0x01; a trailing odd digit
	 * is ignored.
	 */
	private final static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}
	
	/**
	 * Digest sent in the second login round: uppercase MD5 hex of login:realm:password, then
	 * uppercase MD5 hex of login:random:that first digest.
	 */
	private final static String getPassword(String login, String realm, String pwd, String random) {
		String HA1 = DigestUtils.md5Hex(login + ":" + realm + ":" + pwd).toUpperCase();
		return DigestUtils.md5Hex(login + ":" + random + ":" + HA1).toUpperCase();
	}
	
	
	
	/**
	 * Joins header and body into one array written at once; the body is ASCII-encoded, and its
	 * byte count is the length put in the header.
	 */
	private final static void sendData(String data, String messageId, OutputStream os) throws Exception {
		final byte[] dataRaw = data.getBytes("ASCII");
		// Body length as four hex digits, low byte first: 90 bytes is 5a, written 5a00; 300 bytes
		// is 12c, padded to 012c and swapped to 2c01. The branches cover hex lengths of two to
		// four digits, i.e. 16 to 65535 bytes.
		String length = Integer.toHexString(dataRaw.length);
		if(length.length() == 2) {
			length = length + "00";
		} else {
			if(length.length() == 3) {
				length = "0" + length;
			}
			length = length.substring(2, 4) + length.substring(0, 2);
		}
		
		// The same length fills both $ln$ slots.
		String header = (messageId.equals("01") ? HEADER_V1 : HEADER_Vx).replace("$id$", messageId).replace("$ln$", length);
		final byte[] headerRaw = hexStringToByteArray(header);
		final byte[] allByteArray = new byte[headerRaw.length + dataRaw.length];
		final ByteBuffer buff = ByteBuffer.wrap(allByteArray);
		buff.put(headerRaw);
		buff.put(dataRaw);
		
		os.write(buff.array());
	}
	
	/**
	 * Left-pads to at least four hex digits: 26 becomes 1a, then 001a; ids above 0xFFFF keep all
	 * their digits.
	 */
	private final static String toHexCallId(long messageCallId) {
		String id = Long.toHexString(messageCallId);
		while(id.length() < 4) {
			id = "0" + id;
		}
		return id;
	}
}
