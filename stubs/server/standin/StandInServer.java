/*
 * Stand-in for the wallet's real server, for local runs and tests (the real one cannot be had).
 * Transport and crypto of the client's protocol: the RSA/AES handshake on
 * /j2me/xml_init_session and the AES-wrapped XML commands on /j2me/xml, answered by Wallet.
 * Start: java -cp target/classes standin.StandInServer [port] [--state FILE] [--key FILE]
 *        [--last-ver V] [--cfg-id N] [--plain]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer
{
	static final SecureRandom RANDOM = new SecureRandom();
	private static final long SESSION_LIFE = 30 * 60 * 1000L;

	/** A handshake session: the server nonce S and, after stage 1, the client's AES key K. */
	private static final class Session
	{
		final byte[] nonce = random(16);
		final long created = System.currentTimeMillis();
		byte[] key;
	}

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final PrivateKey privateKey;
	private final int blockSize;
	private final Wallet wallet;
	private final boolean plain;

	private StandInServer(PrivateKey privateKey, int blockSize, Wallet wallet, boolean plain)
	{
		this.privateKey = privateKey;
		this.blockSize = blockSize;
		this.wallet = wallet;
		this.plain = plain;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8080;
		Map<String, String> flags = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--plain")) flags.put("--plain", "1");
			else if (args[i].startsWith("--") && i + 1 < args.length) flags.put(args[i], args[++i]);
			else port = Integer.parseInt(args[i]);
		}
		String keyFile = flags.containsKey("--key") ? flags.get("--key") : "stubs/server/standin.key";
		RSAPrivateCrtKey key = loadKey(new File(keyFile));
		Wallet wallet = new Wallet(flags.get("--state"), flags.get("--last-ver"), flags.get("--cfg-id"));
		StandInServer server = new StandInServer(key, (key.getModulus().bitLength() + 7) / 8, wallet,
				flags.containsKey("--plain"));
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", server::handle);
		http.start();
		log("stand-in server listening on port " + port + ", key " + keyFile);
	}

	/** Reads the PKCS#8 private key (Base64); makes the pair once, with the .pub blob beside it, if missing. */
	private static RSAPrivateCrtKey loadKey(File file) throws Exception
	{
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		if (!file.exists() && !file.getAbsoluteFile().getParentFile().isDirectory())
			throw new FileNotFoundException(file + ": start the stand-in in the project's top directory or give --key FILE");
		if (!file.exists())
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, RANDOM);
			KeyPair pair = generator.generateKeyPair();
			Files.write(file.toPath(), (b64(pair.getPrivate().getEncoded()) + "\n").getBytes(StandardCharsets.US_ASCII));
			log("made a new key pair in " + file);
		}
		byte[] der = Base64.getMimeDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(der));
		RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
		File pubFile = new File(file.getPath().replaceAll("\\.key$", "") + ".pub");
		if (!pubFile.exists())
			Files.write(pubFile.toPath(), (b64(sshBlob(pub)) + "\n").getBytes(StandardCharsets.US_ASCII));
		return key;
	}

	/** OpenSSH ssh-rsa wire blob: string "ssh-rsa", mpint e, mpint n (so e's length sits at offset 11). */
	static byte[] sshBlob(RSAPublicKey pub)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[][] parts = { "ssh-rsa".getBytes(StandardCharsets.US_ASCII), pub.getPublicExponent().toByteArray(),
				pub.getModulus().toByteArray() };
		for (byte[] part : parts)
		{
			out.write(part.length >>> 24);
			out.write(part.length >>> 16);
			out.write(part.length >>> 8);
			out.write(part.length);
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		byte[] answer;
		String path = exchange.getRequestURI().getPath();
		try
		{
			byte[] body = readAll(exchange.getRequestBody());
			if (path.endsWith("/j2me/xml_init_session")) answer = handshake(new String(body, StandardCharsets.US_ASCII));
			else if (path.endsWith("/j2me/xml")) answer = command(new String(body, StandardCharsets.UTF_8));
			else
			{
				status = 404;
				answer = ("no such path: " + path + "\n").getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			log("failed on " + path + ": " + e);
			status = 500;
			answer = ("stand-in error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Stage 0 (init_start) gives a session id and nonce S; stage 1 (init_get_key) takes K sealed with our RSA key. */
	private byte[] handshake(String body) throws Exception
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String command = form.get("command");
		if ("init_start".equals(command))
		{
			for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();)
				if (System.currentTimeMillis() - it.next().created > SESSION_LIFE) it.remove();
			String id = UUID.randomUUID().toString();
			Session session = new Session();
			sessions.put(id, session);
			log("handshake: session " + id);
			return ascii("<response><status>0</status><session_id>" + id + "</session_id><init_hs>" + b64(session.nonce)
					+ "</init_hs></response>");
		}
		Session session = sessions.get(String.valueOf(form.get("session_id")));
		if ("init_get_key".equals(command) && session != null && form.get("key_hs") != null)
		{
			byte[] p = rsaDecrypt(Base64.getMimeDecoder().decode(form.get("key_hs")));
			int s = p.length > 0 ? p[0] & 255 : -1;
			int k = p.length > s + 1 ? p[s + 1] & 255 : -1;
			if (s == session.nonce.length && Arrays.equals(Arrays.copyOfRange(p, 1, 1 + s), session.nonce)
					&& (k == 16 || k == 24 || k == 32) && p.length >= s + 2 + k)
			{
				session.key = Arrays.copyOfRange(p, s + 2, s + 2 + k);
				log("handshake: session " + form.get("session_id") + " has a " + k * 8 + "-bit AES key");
				return ascii("<response><status>0</status></response>");
			}
		}
		log("handshake refused: " + body);
		return ascii("<response><status>1</status></response>");
	}

	/** PKCS#1 v1.5 blocks of k bytes each; the all-zero block the client adds after a full last block is skipped. */
	private byte[] rsaDecrypt(byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + blockSize <= data.length; i += blockSize)
		{
			boolean zero = true;
			for (int j = i; j < i + blockSize && zero; j++) zero = data[j] == 0;
			if (zero) continue;
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			out.write(cipher.doFinal(data, i, blockSize));
		}
		return out.toByteArray();
	}

	/** Body "v3.demo-SID\n" + Base64(AES(xml)) (plain XML is taken too); answers in kind, "B64" + 1 byte + Base64. */
	private byte[] command(String body) throws Exception
	{
		Session session = null;
		if (body.startsWith("v3."))
		{
			int newline = body.indexOf('\n');
			String id = newline < 0 ? "" : body.substring(body.indexOf('-') + 1, newline);
			session = sessions.get(id);
			if (session == null || session.key == null)
				return utf8(Wallet.failure(330, "Сессия не найдена, начните новую"));
			try
			{
				body = new String(aes(Cipher.DECRYPT_MODE, session.key, Base64.getMimeDecoder().decode(body.substring(newline + 1).trim())),
						StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				return utf8(Wallet.failure(330, "Запрос не расшифрован"));
			}
		}
		byte[] xml = utf8(wallet.serve(Node.parse(body)));
		if (session == null || plain) return xml;
		byte[] sealed = Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, session.key, xml));
		byte[] framed = Arrays.copyOf(ascii("B64\n"), 4 + sealed.length);
		System.arraycopy(sealed, 0, framed, 4, sealed.length);
		return framed;
	}

	static byte[] aes(int mode, byte[] key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static byte[] random(int n)
	{
		byte[] bytes = new byte[n];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	static String b64(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static synchronized void log(String message)
	{
		System.out.println(new SimpleDateFormat("HH:mm:ss ").format(new Date()) + message);
	}

	/** A lenient XML element tree of a request: the client does not escape every value it sends. */
	static final class Node
	{
		private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')"),
				ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);");
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Node> children = new ArrayList<Node>();
		final StringBuilder text = new StringBuilder();

		Node(String name)
		{
			this.name = name;
		}

		Node child(String childName)
		{
			for (Node child : children)
				if (child.name.equals(childName)) return child;
			return null;
		}

		/** The trimmed text of the first child of that name, or null. */
		String text(String childName)
		{
			Node child = child(childName);
			return child == null ? null : child.text.toString().trim();
		}

		/** Every {@code <extra name="n">v</extra>} at any depth, in document order. */
		Map<String, String> extras(Map<String, String> into)
		{
			for (Node child : children)
			{
				if (child.name.equals("extra") && child.attributes.containsKey("name"))
					into.put(child.attributes.get("name"), child.text.toString().trim());
				child.extras(into);
			}
			return into;
		}

		static Node parse(String xml)
		{
			Node root = new Node("#document");
			Deque<Node> open = new ArrayDeque<Node>();
			open.push(root);
			int at = 0;
			while (at < xml.length())
			{
				int lt = xml.indexOf('<', at);
				if (lt < 0) lt = xml.length();
				open.peek().text.append(unescape(xml.substring(at, lt)));
				int gt = xml.indexOf('>', lt);
				if (gt < 0) break;
				String tag = xml.substring(lt + 1, gt).trim();
				at = gt + 1;
				if (tag.startsWith("?") || tag.startsWith("!")) continue;
				if (tag.startsWith("/"))
				{
					String closing = tag.substring(1).trim();
					for (Node node : open)
						if (node.name.equals(closing))
						{
							while (open.pop() != node);
							break;
						}
					continue;
				}
				boolean empty = tag.endsWith("/");
				if (empty) tag = tag.substring(0, tag.length() - 1);
				String[] split = tag.split("\\s+", 2);
				Node node = new Node(split[0]);
				if (split.length > 1)
					for (Matcher m = ATTRIBUTE.matcher(split[1]); m.find();)
						node.attributes.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
				open.peek().children.add(node);
				if (!empty) open.push(node);
			}
			return root;
		}

		private static String unescape(String s)
		{
			StringBuffer out = new StringBuffer();
			Matcher m = ENTITY.matcher(s);
			while (m.find())
			{
				String e = m.group(1);
				m.appendReplacement(out, Matcher.quoteReplacement(e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
						: e.equals("quot") ? "\"" : e.equals("apos") ? "'" : String.valueOf((char) (e.startsWith("#x")
								? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))))));
			}
			return m.appendTail(out).toString();
		}
	}

	/** Compact XML output: no whitespace between tags, every element with its end tag. */
	static final class Out
	{
		final StringBuilder xml = new StringBuilder();

		/** Opens an element; attributes come as name, value pairs, a null value leaves its attribute out. */
		Out open(String name, Object... attributes)
		{
			xml.append('<').append(name);
			for (int i = 0; i + 1 < attributes.length; i += 2)
				if (attributes[i + 1] != null)
					xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
			xml.append('>');
			return this;
		}

		Out close(String name)
		{
			xml.append("</").append(name).append('>');
			return this;
		}

		/** An element with text (may be empty) and attributes. */
		Out leaf(String name, Object text, Object... attributes)
		{
			open(name, attributes);
			xml.append(escape(text == null ? "" : text));
			return close(name);
		}

		static String escape(Object value)
		{
			String s = String.valueOf(value);
			StringBuilder out = new StringBuilder(s.length());
			for (char c : s.toCharArray())
				out.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
			return out.toString();
		}

		public String toString()
		{
			return xml.toString();
		}
	}

	static String money(long minor)
	{
		return minor < 0 ? "-" + money(-minor) : minor / 100 + "." + (minor % 100 < 10 ? "0" : "") + minor % 100;
	}
}
