/**
 * Stand-in for a Dahua IP camera or recorder, not the real device: it answers the TCP JSON-RPC calls
 * that DahuaTcpClient makes (login, device type, "Network" config, keep-alive, event attach) so that
 * the project's code runs on this machine.
 */
package dahua;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;

import com.google.gson.Gson;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DahuaDevice implements Closeable {

	private static final String REALM = "Login to DahuaDevice";

	/** device type, as magicBox.getDeviceType answers it */
	public volatile String deviceType = "IPC-HDW1230S";

	/** "Network" config table */
	public volatile Map<String, Object> network = new Gson().fromJson("{DefaultInterface: 'eth0', Domain: 'dahua', Hostname: 'IPC',"
			+ " eth0: {DefaultGateway: '192.168.1.1', DhcpEnable: false, DnsAutoGet: false, Enable: true, IPAddress: '192.168.1.108',"
			+ " MTU: 1500, PhysicalAddress: '3c:ef:8c:00:00:01', SubnetMask: '255.255.255.0'}}", Map.class);

	private final String login;
	private final String password;
	private final ServerSocket server;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final AtomicLong counter = new AtomicLong(new SecureRandom().nextInt(1 << 20));
	private final Gson gson = new Gson();

	public DahuaDevice(int port, String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		this.server = new ServerSocket(port);
		new Thread(() -> {
			try {
				while(true) {
					Socket socket = server.accept();
					connections.add(socket);
					new Thread(() -> serve(socket)).start();
				}
			} catch(IOException ex) {
				// closed
			}
		}, "Dahua device").start();
	}

	public static void main(String[] args) throws IOException {
		DahuaDevice device = new DahuaDevice(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Dahua device stand-in listening on port " + device.getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * @return eth0 part of the "Network" config table
	 */
	public Map<String, Object> eth0() {
		return (Map<String, Object>) network.get("eth0");
	}

	private void serve(Socket socket) {
		Long session = null;
		String random = null;
		boolean loggedIn = false;
		try(Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[32];
			while(true) {
				in.readFully(header);
				byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(16)];
				in.readFully(body);
				Map call = gson.fromJson(new String(body, StandardCharsets.US_ASCII), Map.class);
				String method = (String) call.get("method");
				Map params = call.get("params") == null ? new HashMap() : (Map) call.get("params");
				Map reply = new HashMap();
				reply.put("id", ((Number) call.get("id")).longValue());
				Object result = true;
				Map replyParams = null;
				if("global.login".equals(method) && params.get("authorityType") == null) {
					session = counter.incrementAndGet();
					random = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
					result = false;
					replyParams = new HashMap();
					replyParams.put("realm", REALM);
					replyParams.put("random", random);
				} else if("global.login".equals(method)) {
					String ha1 = DigestUtils.md5Hex(login + ":" + REALM + ":" + password).toUpperCase();
					loggedIn = login.equals(params.get("userName"))
							&& DigestUtils.md5Hex(login + ":" + random + ":" + ha1).toUpperCase().equals(params.get("password"));
					result = loggedIn;
				} else if(!loggedIn) {
					result = false;
					reply.put("error", Collections.singletonMap("code", "NotLoggedIn"));
				} else if("magicBox.getDeviceType".equals(method)) {
					// Answers with the fixed deviceType field, whereas a real device reports its
					// own model.
					replyParams = Collections.singletonMap("type", deviceType);
				} else if("configManager.factory.instance".equals(method)) {
					result = counter.incrementAndGet();
				} else if("configManager.getConfig".equals(method) && "Network".equals(params.get("name"))) {
					replyParams = Collections.singletonMap("table", network);
				} else if("configManager.setConfig".equals(method) && "Network".equals(params.get("name"))) {
					network = (Map<String, Object>) params.get("table");
				} else if("global.keepAlive".equals(method)) {
					replyParams = Collections.singletonMap("timeout", params.get("timeout"));
				} else if(!"configManager.destroy".equals(method) && !"eventManager.attach".equals(method)) {
					result = false;
					reply.put("error", Collections.singletonMap("code", "NotSupported"));
				}
				reply.put("result", result);
				reply.put("session", session);
				reply.put("params", replyParams);
				send(out, reply);
				// Sends one event per requested code right after the attach, although no event has
				// happened, unlike a real device, which sends notifyEventStream only when an event
				// occurs.
				if(loggedIn && "eventManager.attach".equals(method)) {
					List events = new ArrayList();
					for(Object code : (List) params.get("codes")) {
						events.add(Collections.singletonMap("Code", code));
					}
					Map notify = new HashMap();
					notify.put("method", "client.notifyEventStream");
					notify.put("session", session);
					notify.put("params", Collections.singletonMap("eventList", events));
					// the client parses one message per read: let the reply go first
					Thread.sleep(200);
					send(out, notify);
				}
			}
		} catch(IOException | InterruptedException ex) {
			// connection closed
		} finally {
			connections.remove(socket);
		}
	}

	private void send(OutputStream out, Map message) throws IOException {
		byte[] body = gson.toJson(message).getBytes(StandardCharsets.US_ASCII);
		ByteBuffer frame = ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(32).put("DHIP".getBytes(StandardCharsets.US_ASCII)).putInt(16, body.length).putInt(24, body.length);
		frame.position(32);
		frame.put(body);
		out.write(frame.array());
	}

	@Override
	public void close() throws IOException {
		server.close();
		for(Socket socket : connections) {
			socket.close();
		}
	}
}
