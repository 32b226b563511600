/*
 * Stand-in for the app's data server (outside this project): one JDK process that serves a folder of
 * package files. Over HTTP (the app's hosts mobitrip.example and images.example, mapped to 127.0.0.1 by
 * stubs/hosts) it answers the lists the app reads, each built on request from the packages' own
 * details.pdi / delta.pdi / map_details.pdi with the project's commons classes, as zlib-deflated JSON
 * (ZipDeflater), plus pictures and the package files themselves; over FTP it serves the package files to
 * the user and password written into the lists' FTP URLs.
 *
 *   GET /packets/list/<lng>                            DataPacketList of the .agz packages in that language
 *   GET /maps/links/<lng>                              MapLinksList of the .mgz maps in that language
 *   GET /maps/expanded/<placeId>,<placeId>,.../<lng>   MapList of those places' maps ("*" = any language)
 *   GET /packets/upgrade/<placeId,lngId,type,version>,...?appver=<v>
 *                                                      DiffPacketList of the .ugz upgrades from those versions
 *   GET /pro/images/<file>                             raw picture from <folder>/images, 404 when absent
 *   GET /packages/<file>                               raw package file (the lists' HTTP URLs)
 *   FTP ftp://mobitrip:mobitrip@127.0.0.1/<file>        package file, read only
 *
 * Start: DataServer [packagesFolder [httpPort [ftpPort]]], by default stubs/data/packages, 80 and 21.
 */
package com.valralor.mobitrip.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapLinksList;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketList;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.commons.utils.Version;
import com.valralor.mobitrip.commons.zip.ZipDeflater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public class DataServer {

	public static final String FTP_USER = "mobitrip";
	public static final String FTP_PASSWORD = "mobitrip";
	private static final String HOST = "mobitrip.example";

	private File packagesDir;
	private int httpPort;
	private int ftpPort;
	private HttpServer httpServer;
	private FtpServer ftpServer;

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "stubs/data/packages");
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int ftpPort = args.length > 2 ? Integer.parseInt(args[2]) : 21;
		new DataServer().start(dir, httpPort, ftpPort);
		System.out.println("Data server: http://127.0.0.1:" + httpPort + " ftp://127.0.0.1:" + ftpPort + " serving " + dir.getAbsolutePath());
	}

	public void start(File packagesDir, int httpPort, int ftpPort) throws Exception {
		this.packagesDir = packagesDir.getAbsoluteFile();
		this.httpPort = httpPort;
		this.ftpPort = ftpPort;

		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		httpServer.createContext("/", this::handle);
		httpServer.start();

		FtpServerFactory ftp = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		ftp.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PASSWORD);
		user.setHomeDirectory(this.packagesDir.getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new ConcurrentLoginPermission(0, 0)));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ftp.setUserManager(users);
		ftpServer = ftp.createServer();
		ftpServer.start();
	}

	public void stop() {
		if (httpServer != null)
			httpServer.stop(0);
		if (ftpServer != null)
			ftpServer.stop();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String[] p = path.split("/");
			if (path.startsWith("/packets/list/") && p.length == 4) {
				sendJson(exchange, packetList(p[3]));
			} else if (path.startsWith("/maps/links/") && p.length == 4) {
				sendJson(exchange, mapLinks(p[3]));
			} else if (path.startsWith("/maps/expanded/") && p.length == 5) {
				sendJson(exchange, mapDetails(Arrays.asList(p[3].split(",")), p[4]));
			} else if (path.startsWith("/packets/upgrade/") && p.length <= 4) {
				sendJson(exchange, upgrades(p.length == 4 ? p[3] : "", query(exchange, "appver")));
			} else if (path.startsWith("/pro/images/") && p.length == 4) {
				sendFile(exchange, new File(packagesDir, "images/" + p[3]));
			} else if (path.startsWith("/packages/") && p.length == 3) {
				sendFile(exchange, new File(packagesDir, p[2]));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, new byte[0]);
		}
	}

	private String packetList(String lng) throws Exception {
		Map<Integer, MapDef> maps = new HashMap<Integer, MapDef>();
		for (MapDef map : maps())
			maps.put(map.getMapId(), map);
		List<DataPacketDef> packets = new ArrayList<DataPacketDef>();
		for (File file : files("agz")) {
			DataPacketDef packet = DataPacketDef.fromXml(entry(file, "details.pdi"));
			if (!packet.getLngId().equalsIgnoreCase(lng))
				continue;
			packet.setPacketFileSize(file.length());
			packet.setPacketUrl(httpUrl(file));
			packet.setPacketFtpUrl(ftpUrl(file));
			packets.add(packet);
		}
		return new DataPacketList(packets, maps, lastUpdated()).getJson();
	}

	private String mapLinks(String lng) throws Exception {
		List<MapLink> links = new ArrayList<MapLink>();
		for (MapDef map : maps()) {
			if (map.getLngId().equalsIgnoreCase(lng))
				links.add(new MapLink(map.getMapId(), map.getPlaceId(), map.getLngId(), base() + "/maps/expanded/" + map.getPlaceId() + "/*"));
		}
		return new MapLinksList(links, lastUpdated()).getJson();
	}

	private String mapDetails(List<String> placeIds, String lng) throws Exception {
		List<MapDef> found = new ArrayList<MapDef>();
		for (MapDef map : maps()) {
			if (placeIds.contains(map.getPlaceId()) && ("*".equals(lng) || map.getLngId().equalsIgnoreCase(lng)))
				found.add(map);
		}
		return new MapList(found, lastUpdated()).getJson();
	}

	/**
	 * Each installed packet comes as four fields, placeId,lngId,type,version. An upgrade is offered
	 * when it starts from the installed version of the same place, language and type (none named:
	 * every upgrade) and the app version is at least its minimum.
	 */
	private String upgrades(String installedList, String appVersion) throws Exception {
		String[] f = installedList.length() == 0 ? new String[0] : installedList.split(",");
		List<PacketDef> installed = new ArrayList<PacketDef>();
		for (int i = 0; i + PacketDef.STR_DESCRIPTOR_FIELDS_NUMBER <= f.length; i += PacketDef.STR_DESCRIPTOR_FIELDS_NUMBER)
			installed.add(PacketDef.fromString(f[i] + "," + f[i + 1] + "," + f[i + 2] + "," + f[i + 3]));
		List<DiffPacketDef> diffs = new ArrayList<DiffPacketDef>();
		for (File file : files("ugz")) {
			DiffPacketDef diff = DiffPacketDef.fromXml(entry(file, "delta.pdi"));
			if (appVersion != null && diff.getMinAppNumericVersion() > Version.fromString(appVersion))
				continue;
			boolean wanted = installed.isEmpty();
			for (PacketDef packet : installed)
				wanted |= upgrades(diff, packet);
			if (!wanted)
				continue;
			diff.setPacketFileSize(file.length());
			diff.setPacketUrl(httpUrl(file));
			diff.setPacketFtpUrl(ftpUrl(file));
			diffs.add(diff);
		}
		return new DiffPacketList(diffs).getJson();
	}

	private static boolean upgrades(DiffPacketDef diff, PacketDef packet) {
		if (!diff.getPlaceId().equalsIgnoreCase(packet.getPlaceId()) || !diff.getLngId().equalsIgnoreCase(packet.getLngId())
				|| diff.getPacketType() != packet.getPacketType())
			return false;
		for (int i = 0; i < diff.getFromNumericVersionsCount(); i++) {
			if (diff.getFromNumericVersionAt(i) == packet.getNumericVersion())
				return true;
		}
		return false;
	}

	private List<MapDef> maps() throws Exception {
		List<MapDef> maps = new ArrayList<MapDef>();
		for (File file : files("mgz")) {
			MapDef map = MapDef.fromXml(entry(file, "map_details.pdi"));
			map.setMapFileSize(file.length());
			map.setMapUrl(httpUrl(file));
			map.setMapFtpUrl(ftpUrl(file));
			maps.add(map);
		}
		return maps;
	}

	private List<File> files(String extension) {
		List<File> files = new ArrayList<File>();
		File[] all = packagesDir.listFiles();
		if (all != null) {
			for (File file : all) {
				if (file.isFile() && file.getName().endsWith("." + extension))
					files.add(file);
			}
		}
		Collections.sort(files);
		return files;
	}

	/** The newest package file's time: the lists' version for the app's cache. */
	private Long lastUpdated() {
		long last = 0;
		for (String extension : new String[] { "agz", "ugz", "mgz" }) {
			for (File file : files(extension))
				last = Math.max(last, file.lastModified());
		}
		return last;
	}

	private static String entry(File file, String name) throws IOException {
		ZipFile zip = new ZipFile(file);
		try {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null)
				throw new IOException(file + " has no " + name);
			InputStream in = zip.getInputStream(entry);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			zip.close();
		}
	}

	private String base() {
		return "http://" + HOST + (httpPort == 80 ? "" : ":" + httpPort);
	}

	private String httpUrl(File file) {
		return base() + "/packages/" + file.getName();
	}

	private String ftpUrl(File file) {
		return "ftp://" + FTP_USER + ":" + FTP_PASSWORD + "@127.0.0.1" + (ftpPort == 21 ? "" : ":" + ftpPort) + "/" + file.getName();
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void sendJson(HttpExchange exchange, String json) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ZipDeflater.encode(body, json);
		send(exchange, 200, body.toByteArray());
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile())
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		else
			send(exchange, 404, new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
