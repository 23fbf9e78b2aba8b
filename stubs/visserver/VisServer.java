/*
 * Stand-in for the vis server's RequestPublish, which is outside this project.
 * Run: java stubs/visserver/VisServer.java PORT PASSWORD
 * It checks the key k = MD5(app.stream.PASSWORD.t.r), pairs the two ends of a stream on
 * channels 0 and 1, and answers with the address the request reached and its own media settings.
 */
package visserver;

import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class VisServer {
	static final String SETTINGS = "\"bufferTimeSpeedTo\":500,\"audioBitrate\":48,\"videoBitrate\":800,"
			+ "\"videoWidth\":1280,\"videoHeight\":720,\"fps\":25";

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, String password) throws Exception
	{
		Map<String, Integer> nextChannel = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/RequestPublish", ex -> {
			Map<String, String> q = new HashMap<>();
			for(String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
			{
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			String app = q.get("app"), stream = q.get("stream");
			String src = app + "." + stream + "." + password + "." + q.get("t") + "." + q.get("r");
			String reply;
			if(md5(src).equals(q.get("k")))
			{
				int channel;
				synchronized(nextChannel)
				{
					channel = nextChannel.getOrDefault(app + "/" + stream, 0);
					nextChannel.put(app + "/" + stream, 1 - channel);
				}
				String ip = ex.getLocalAddress().getAddress().getHostAddress();
				reply = "{\"code\":0,\"ip\":\"" + ip + "\",\"channel\":" + channel + "," + SETTINGS + "}";
				System.out.println(app + "/" + stream + " accepted, channel " + channel);
			}else{
				reply = "{\"code\":-1,\"msg\":\"wrong key\"}";
				System.out.println(app + "/" + stream + " refused");
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}

	static String md5(String s)
	{
		try{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
}
