// Stand-in for Discord, not the real service: a REST server and a gateway WebSocket on 127.0.0.1
// serving one guild with one request channel, for the JDA bot of the plug-in. It posts member
// messages as gateway events and prints the bot's replies, reactions and role grants.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn {
	public static final String GUILD_ID = "1100000000000000001";
	public static final String CHANNEL_ID = "1100000000000000002";
	public static final String ROLE_ID = "1100000000000000003";
	private static final String BOT_ROLE_ID = "1100000000000000004";
	private static final String BOT_ID = "1100000000000000005";
	/** View channel, send messages, embed links, add reactions, read history and manage roles. */
	private static final long BOT_PERMISSIONS = 1024L | 2048L | 16384L | 64L | 65536L | (1L << 28);
	private static final Pattern MESSAGES = Pattern.compile("/channels/(\\d+)/messages");
	private static final Pattern REACTION = Pattern.compile("/channels/\\d+/messages/(\\d+)/reactions/([^/]+)/@me");
	private static final Pattern ROLE = Pattern.compile("/guilds/\\d+/members/(\\d+)/roles/(\\d+)");

	private final AtomicLong nextId = new AtomicLong(1200000000000000000L);
	private final AtomicLong sequence = new AtomicLong();
	private final Consumer<String> log;
	private final HttpServer rest;
	private final WebSocketServer gateway;
	private final CountDownLatch gatewayStarted = new CountDownLatch(1);
	private volatile WebSocket session;

	/** Port 0 takes a free port. */
	public DiscordStandIn(int restPort, int gatewayPort, Consumer<String> log) throws IOException, InterruptedException {
		this.log = log;
		this.rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
		this.rest.createContext("/", this::handleRest);
		this.rest.start();
		this.gateway = new Gateway(new InetSocketAddress("127.0.0.1", gatewayPort));
		this.gateway.setReuseAddr(true);
		this.gateway.start();
		this.gatewayStarted.await();
		log.accept("[discord] Discord stand-in: api-url " + apiUrl() + " gateway-url " + gatewayUrl()
				+ " guild " + GUILD_ID + " channel " + CHANNEL_ID + " role " + ROLE_ID);
	}

	public String apiUrl() {
		return "http://127.0.0.1:" + this.rest.getAddress().getPort() + "/api/";
	}

	public String gatewayUrl() {
		return "ws://127.0.0.1:" + this.gateway.getPort() + "/";
	}

	public void stop() throws InterruptedException {
		this.rest.stop(0);
		this.gateway.stop();
	}

	/** A member posts text in the request channel; the user id also gives the account's age. */
	public void post(String userId, String text) {
		WebSocket bot = this.session;
		if (bot == null) {
			this.log.accept("[discord] No bot is connected; the message was not delivered.");
			return;
		}
		DataObject user = DataObject.empty().put("id", userId).put("username", "member" + userId.substring(userId.length() - 4))
				.put("discriminator", "0000");
		DataObject message = message(CHANNEL_ID, user).put("content", text).put("guild_id", GUILD_ID)
				.put("member", DataObject.empty().put("roles", DataArray.empty()));
		dispatch(bot, "MESSAGE_CREATE", message);
		this.log.accept("[discord] " + userId + " posted: " + text);
	}

	private DataObject message(String channelId, DataObject author) {
		return DataObject.empty().put("id", Long.toString(this.nextId.incrementAndGet())).put("type", 0)
				.put("channel_id", channelId).put("author", author).put("mentions", DataArray.empty())
				.put("mention_roles", DataArray.empty()).put("timestamp", OffsetDateTime.now().toString());
	}

	private DataObject botUser() {
		return DataObject.empty().put("id", BOT_ID).put("username", "WhitelistBot").put("discriminator", "0000").put("bot", true);
	}

	private void dispatch(WebSocket socket, String type, DataObject data) {
		socket.send(DataObject.empty().put("op", 0).put("t", type).put("s", this.sequence.incrementAndGet()).put("d", data).toString());
	}

	private void handleRest(HttpExchange exchange) throws IOException {
		// The Authorization header is never read, so any bot token works here, unlike Discord,
		// which answers 401 to a bad one.
		String path = exchange.getRequestURI().getPath().replaceFirst("^/api", "");
		String method = exchange.getRequestMethod();
		Matcher matcher;
		if (method.equals("GET") && path.equals("/users/@me")) {
			respond(exchange, 200, botUser().toString());
		} else if (method.equals("POST") && (matcher = MESSAGES.matcher(path)).matches()) {
			DataObject sent = DataObject.fromJson(exchange.getRequestBody());
			boolean reply = !sent.isNull("message_reference");
			DataObject echoed = message(matcher.group(1), botUser()).put("content", sent.getString("content", ""))
					.put("type", reply ? 19 : 0);
			DataArray embeds = sent.isNull("embeds") ? DataArray.empty() : sent.getArray("embeds");
			StringBuilder shown = new StringBuilder(sent.getString("content", ""));
			for (int i = 0; i < embeds.length(); i++) {
				DataObject embed = embeds.getObject(i).put("type", "rich");
				shown.append(String.format("[embed %s #%06X] %s", embed.getString("title", ""),
						embed.getInt("color", 0), embed.getString("description", "")));
			}
			this.log.accept("[discord] bot " + (reply ? "reply" : "channel message") + ": " + shown);
			respond(exchange, 200, echoed.put("embeds", embeds).toString());
		} else if (method.equals("PUT") && (matcher = REACTION.matcher(path)).matches()) {
			this.log.accept("[discord] bot reaction " + matcher.group(2) + " on " + matcher.group(1));
			respond(exchange, 204, null);
		} else if (method.equals("PUT") && (matcher = ROLE.matcher(path)).matches()) {
			this.log.accept("[discord] bot gave role " + matcher.group(2) + " to " + matcher.group(1));
			respond(exchange, 204, null);
		} else {
			// Every other route answers 404 in this stub, though Discord serves many of them.
			respond(exchange, 404, "{\"message\":\"404: Not Found\",\"code\":0}");
		}
	}

	private static void respond(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private DataObject guild() {
		DataArray roles = DataArray.empty()
				.add(role(GUILD_ID, "@everyone", 0, 0L))
				.add(role(ROLE_ID, "whitelisted", 1, 0L))
				.add(role(BOT_ROLE_ID, "WhitelistBot", 2, BOT_PERMISSIONS));
		DataObject channel = DataObject.empty().put("id", CHANNEL_ID).put("type", 0).put("name", "whitelist-requests")
				.put("position", 0).put("permission_overwrites", DataArray.empty());
		DataObject self = DataObject.empty().put("user", botUser()).put("roles", DataArray.empty().add(BOT_ROLE_ID));
		return DataObject.empty().put("id", GUILD_ID).put("name", "Stand-in SMP").put("owner_id", "1").put("member_count", 2)
				.put("afk_timeout", 300).put("roles", roles).put("channels", DataArray.empty().add(channel))
				.put("members", DataArray.empty().add(self)).put("threads", DataArray.empty())
				.put("guild_scheduled_events", DataArray.empty()).put("emojis", DataArray.empty())
				.put("voice_states", DataArray.empty());
	}

	private static DataObject role(String id, String name, int position, long permissions) {
		return DataObject.empty().put("id", id).put("name", name).put("position", position)
				.put("permissions", Long.toString(permissions)).put("color", 0);
	}

	private final class Gateway extends WebSocketServer {
		private Gateway(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onStart() {
			DiscordStandIn.this.gatewayStarted.countDown();
		}

		@Override
		public void onOpen(WebSocket socket, ClientHandshake handshake) {
			socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
		}

		@Override
		public void onMessage(WebSocket socket, String text) {
			DataObject payload = DataObject.fromJson(text);
			int op = payload.getInt("op");
			if (op == 1) {
				socket.send("{\"op\":11}");
			} else if (op == 2) {
				DataObject ready = DataObject.empty().put("v", 10).put("session_id", "stand-in-session").put("user", botUser())
						.put("guilds", DataArray.empty().add(DataObject.empty().put("id", GUILD_ID).put("unavailable", true)))
						.put("private_channels", DataArray.empty());
				// The sequence counter is shared across connections and never reset, whereas
				// Discord starts each new session's sequence again.
				dispatch(socket, "READY", ready);
				dispatch(socket, "GUILD_CREATE", guild());
				DiscordStandIn.this.session = socket;
				DiscordStandIn.this.log.accept("[discord] bot connected to the gateway");
			}
		}

		@Override
		public void onClose(WebSocket socket, int code, String reason, boolean remote) {
			if (socket == DiscordStandIn.this.session) {
				DiscordStandIn.this.session = null;
				DiscordStandIn.this.log.accept("[discord] bot disconnected from the gateway");
			}
		}

		@Override
		public void onError(WebSocket socket, Exception exception) {
			DiscordStandIn.this.log.accept("[discord] gateway error: " + exception);
			DiscordStandIn.this.gatewayStarted.countDown();
		}
	}
}
