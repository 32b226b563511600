/*
 * Reads and writes packet, map and diff-packet definitions in a relational database through Spring
 * JDBC templates, turning view rows into DataPacketDef, MapDef and DiffPacketDef objects. The data
 * source setter builds both templates, so it must run before any query. The positional template
 * serves every call except the multi-place map lookup, which uses the named-parameter template.
 * Read methods are marked cacheable by cache name, and each insert or remove method clears every
 * entry of its record kind's caches after it returns. Polygon and map-area columns pass through
 * two static helpers that yield null when the stored values are absent or zero.
 */
package com.valralor.mobitrip.commons.db.impl;

import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.TriggersRemove;
import com.googlecode.ehcache.annotations.When;
import com.valralor.mobitrip.commons.db.MobitripDAO;
import com.valralor.mobitrip.commons.map.MapArea;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketPolygon;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.commons.packet.Polygon;
import com.valralor.mobitrip.commons.utils.Args;
import com.valralor.mobitrip.commons.utils.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link MobitripDAO} interface using Spring JDBC Template.
 * Various methods in this class have caching enabled as appropriate.
 */
public class MobitripSpringDAOImpl implements MobitripDAO {

	/**
	 * Named-parameter template, used only by the multi-place map lookup, where a list bound to
	 * :placeids expands into an IN list.
	 */
	private NamedParameterJdbcTemplate namedJdbcTemplate;
	/**
	 * Positional-parameter template used by every other query and update in this class.
	 */
	private SimpleJdbcTemplate simpleJdbcTemplate;
	/**
	 * Filter that the filtered packet list query uses as its only filter when the caller passes
	 * none.
	 */
	private String pktDefaultFilter;

	@Autowired
	public void setDataSource(DataSource dataSource) {
		// Both fields stay null until this setter runs, so every DAO method depends on this
		// injection having happened first.
		this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
		this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	/**
	 * @param pktDefaultFilter the pktDefaultFilter to set
	 */
	@Autowired
	public void setPktDefaultFilter(String pktDefaultFilter) {
		// Stored as given and read at query time by the filtered list lookup, so it must be set
		// before that lookup is used.
		this.pktDefaultFilter = pktDefaultFilter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getPacketDef(int)
	 */
	@Override
	@Cacheable(cacheName = "datapackets")
	@Transactional(readOnly = true)
	public DataPacketDef getPacketDef(final int packetId) {
		// Rejects zero and negative ids before any database work.
		Args.checkCondition(packetId > 0);

		String sql = "select id_lang,id_type,id_place,packet_name,packet_file_name, "
				+ "packet_file_size, packet_icon_file_name,packet_descr,packet_version,id_map,min_app_version,"
				+ "center_lon,center_lat,packet_filter,polygon_ver,polygon_color,polygon_nodes "
				+ "from V_PACKET where id_packet=?";
		// getLong returns 0 for a SQL NULL, so a missing center coordinate and a stored 0 both
		// become null. The three null constructor arguments are left unset by this lookup.
		RowMapper<DataPacketDef> mapper = new RowMapper<DataPacketDef>() {

			@Override
			public DataPacketDef mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				DataPacketDef def = new DataPacketDef(packetId,
						rs.getString("id_lang"), rs.getInt("id_type"),
						rs.getString("id_place"), rs.getString("packet_name"),
						rs.getString("packet_file_name"),
						rs.getString("packet_icon_file_name"),
						rs.getString("packet_descr"),
						rs.getString("packet_version"), null, null, null,
						rs.getLong("packet_file_size"),
						(rs.getLong("center_lat") == 0) ? null : rs
								.getLong("center_lat"),
						(rs.getLong("center_lon") == 0) ? null : rs
								.getLong("center_lon"),
						rs.getString("min_app_version"),
						rs.getString("packet_filter"),
						toPolygon(rs.getInt("polygon_ver"),
								rs.getInt("polygon_color"),
								rs.getString("polygon_nodes")));
				return def;
			}
		};
		// queryForObject requires exactly one row; no row or several rows for the id makes Spring
		// throw an IncorrectResultSizeDataAccessException instead of returning null.
		return this.simpleJdbcTemplate.queryForObject(sql, mapper,
				new Integer(packetId));
	}

	/**
	 * Delegates with no app version, so no minimum-app-version condition is added.
	 */
	@Override
	@Cacheable(cacheName = "datapacketsList")
	@Transactional(readOnly = true)
	public List<DataPacketDef> getPacketDef(final String placeId,
			final String lng) {
		return getPacketDef(placeId, lng, null);
	}

	@Override
	@Cacheable(cacheName = "datapacketsList")
	@Transactional(readOnly = true)
	public List<DataPacketDef> getPacketDef(final String placeId,
			final String lng, final String appVersion) {
		// The String[] cast makes null the whole varargs array rather than a one-element array
		// holding null, so the filter step below falls back to the default filter.
		return getPacketDef(placeId, lng, appVersion, (String[]) null);
	}

	@Override
	@Cacheable(cacheName = "datapacketsList")
	@Transactional(readOnly = true)
	public List<DataPacketDef> getPacketDef(final String placeId,
			final String lng, final String appVersion,
			final String... filters) {
		// A local copy is needed because the default-filter fallback reassigns it and the
		// parameter is final.
		String[] filtersArray = filters;
		// The WHERE clause is built step by step, and args must receive values in exactly the
		// order their placeholders are appended.
		StringBuilder sql = new StringBuilder("select * from V_PACKET");
		List<Object> args = new ArrayList<Object>();

		// Each combination of present place and language opens the WHERE clause with matching
		// conditions; with both null nothing is appended yet.
		if (placeId != null && lng != null) {
			sql.append(" where id_place=? and id_lang=?");
			args.add(placeId);
			args.add(lng);
		} else if (placeId != null) {
			sql.append(" where id_place=?");
			args.add(placeId);
		} else if (lng != null) {
			sql.append(" where id_lang=?");
			args.add(lng);
		}

		// The client version string is turned into its numeric form, so only packets whose numeric
		// minimum app version is at or below it are kept.
		if (appVersion != null) {
			// A non-empty args list means a WHERE clause is already open, so the condition must be
			// joined with "and".
			if (args.size() > 0) {
				sql.append(" and numeric_min_app_version <=?");
			} else {
				sql.append(" where numeric_min_app_version <=?");
			}
			args.add(Integer.valueOf(Version.fromString(appVersion)));
		}

		// A null or empty filter list is replaced by the configured default, so the filter
		// condition below is always appended.
		if (filtersArray == null || filtersArray.length == 0) {
			filtersArray = new String[] { pktDefaultFilter };
		}

		// Because the filter condition always follows, the finished statement always has a WHERE
		// clause, whichever earlier conditions were added.
		if (args.size() > 0) {
			sql.append(" and ");
		} else {
			sql.append(" where ");
		}

		// Keeps packets that carry every requested filter. Each filter adds one select of the
		// distinct ids tagged with it. The union all keeps one row per filter matched, and the
		// grouping keeps ids whose row count equals the number of filters. With filters a and b, a
		// packet tagged with both appears twice and is kept, while one tagged only a appears once
		// and is dropped.
		sql.append("id_packet in ( select id_packet from( ");
		for (int i = 0; i < filtersArray.length; i++) {
			sql.append("select distinct id_packet from V_PACKET_FILTER where filter=?");
			args.add(filtersArray[i]);
			// The separator goes only between selects, so n filters give n-1 "union all" joins.
			if (i < filtersArray.length - 1) {
				sql.append(" union all ");
			}
		}

		// The required count comes from the array length and is inlined with %d as an integer,
		// while the filter texts themselves stay bound parameters. A filter listed twice also
		// counts twice, so it still matches packets carrying it once.
		sql.append(String.format(
				" ) as tbl group by tbl.id_packet having count(*)=%d",
				filtersArray.length));
		sql.append(")");

		// Maps each row the same way as the single-id lookup, except that the packet id is read
		// from the row.
		RowMapper<DataPacketDef> mapper = new RowMapper<DataPacketDef>() {

			@Override
			public DataPacketDef mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				DataPacketDef def = new DataPacketDef(rs.getInt("id_packet"),
						rs.getString("id_lang"), rs.getInt("id_type"),
						rs.getString("id_place"), rs.getString("packet_name"),
						rs.getString("packet_file_name"),
						rs.getString("packet_icon_file_name"),
						rs.getString("packet_descr"),
						rs.getString("packet_version"), null, null, null,
						rs.getLong("packet_file_size"),
						(rs.getLong("center_lat") == 0) ? null : rs
								.getLong("center_lat"),
						(rs.getLong("center_lon") == 0) ? null : rs
								.getLong("center_lon"),
						rs.getString("min_app_version"),
						rs.getString("packet_filter"),
						toPolygon(rs.getInt("polygon_ver"),
								rs.getInt("polygon_color"),
								rs.getString("polygon_nodes")));
				return def;
			}
		};
		// The args array holds values in placeholder order; a query with no matching rows gives an
		// empty list.
		return this.simpleJdbcTemplate.query(sql.toString(), mapper,
				args.toArray());
	}

	/**
	 * Returns the newest packet for a place, language and type by first finding the highest
	 * numeric version and then loading the row at that version.
	 */
	@Override
	@Cacheable(cacheName = "datapackets")
	@Transactional(readOnly = true)
	public DataPacketDef getPacketDef(final String placeId, final String lng,
			final int packetType) {
		Args.checkNotNull(placeId);
		Args.checkNotNull(lng);
		// Type ids must be positive; zero or negative throws before any query.
		Args.checkCondition(packetType > 0);

		// Query will be return a max numeric_version for the given
		// placeId, lng, packetType
		String sql1 = "select packet_numeric_version from (select id_place, id_lang, id_type, MAX(packet_numeric_version) as packet_numeric_version "
				+ "from V_PACKET group by id_place,id_lang,id_type) vp where id_place=? and id_lang=? and id_type=?";
		// Despite its name, this holds the highest packet_numeric_version for the key. queryForInt
		// throws if the grouped query finds no row, so an unknown place, language and type fails
		// here.
		int latest_num_min_app_ver = this.simpleJdbcTemplate.queryForInt(sql1,
				new Object[] { placeId, lng, new Integer(packetType) });

		// The version found above narrows the view to the newest row for the key.
		String sql = "select * from V_PACKET where id_place=? and id_lang=? and id_type=? and packet_numeric_version=?";
		RowMapper<DataPacketDef> mapper = new RowMapper<DataPacketDef>() {

			@Override
			public DataPacketDef mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				DataPacketDef def = new DataPacketDef(rs.getInt("id_packet"),
						rs.getString("id_lang"), rs.getInt("id_type"),
						rs.getString("id_place"), rs.getString("packet_name"),
						rs.getString("packet_file_name"),
						rs.getString("packet_icon_file_name"),
						rs.getString("packet_descr"),
						rs.getString("packet_version"), null, null, null,
						rs.getLong("packet_file_size"),
						(rs.getLong("center_lat") == 0) ? null : rs
								.getLong("center_lat"),
						(rs.getLong("center_lon") == 0) ? null : rs
								.getLong("center_lon"),
						rs.getString("min_app_version"),
						rs.getString("packet_filter"),
						toPolygon(rs.getInt("polygon_ver"),
								rs.getInt("polygon_color"),
								rs.getString("polygon_nodes")));
				return def;
			}
		};
		// queryForObject needs exactly one row, so two packets sharing the top version for the
		// same key make this call throw.
		return this.simpleJdbcTemplate.queryForObject(sql, mapper, new Object[] {
				placeId, lng, new Integer(packetType),
				Integer.valueOf(latest_num_min_app_ver) });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#insert(com.valralor.mobitrip.commons
	 * .packet.DataPacketDef)
	 */
	@Override
	@TriggersRemove(cacheName = { "datapackets", "datapacketsList",
			"datapacketsFileNameList" }, removeAll = true, when = When.AFTER_METHOD_INVOCATION)
	@Transactional
	public void insert(DataPacketDef packet) {
		// Writes the packet row and then its filter rows inside one transaction, and clears all
		// data-packet caches afterwards.
		Args.checkNotNull(packet);
		StringBuilder sql = new StringBuilder(
				"insert into PACKET_DEF(id_place,id_type,id_lang,packet_name,packet_file_name,packet_file_size,"
						+ "icon_file_name,descr,version,numeric_version,min_app_version,numeric_min_app_version,center_lat,center_lon");

		// The column list and the placeholders must match: 14 base columns, or 17 when the three
		// polygon columns are added.
		if (packet.hasPolygon()) {
			sql.append(",polygon_ver,polygon_color,polygon_nodes");
			sql.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		} else {
			sql.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		}

		// checking for MAP
		final Object[] args = new Object[] { packet.getPlaceId(),
				packet.getLngId() };
		int mapCount = this.simpleJdbcTemplate.queryForInt(
				"select count(1) from V_MAP1 where id_place=? and id_lang=?",
				args);
		// The check runs before any write, so a missing map leaves the database untouched.
		if (mapCount == 0) {
			throw new IllegalStateException(String.format(
					"No map has yet been registeed for [%s,%s]. Insert map first!",
					packet.getPlaceId(), packet.getLngId()));
		}

		// Values follow the INSERT's column order, which puts id_type before id_lang, unlike the
		// view selects above.
		if (packet.hasPolygon()) {
			this.simpleJdbcTemplate.update(sql.toString(), new Object[] {
					packet.getPlaceId(), packet.getPacketType(),
					packet.getLngId(), packet.getPacketName(),
					packet.getPacketFileName(), packet.getPacketFileSize(),
					packet.getIconFileName(), packet.getDescription(),
					packet.getVersion(), packet.getNumericVersion(),
					packet.getMinAppVersion(), packet.getMinAppNumericVersion(),
					packet.getCenterLat(), packet.getCenterLon(),
					packet.getPolygon().getVersion(),
					packet.getPolygon().getColor(),
					packet.getPolygon().getNodesStr() });
		} else {
			this.simpleJdbcTemplate.update(sql.toString(), new Object[] {
					packet.getPlaceId(), packet.getPacketType(),
					packet.getLngId(), packet.getPacketName(),
					packet.getPacketFileName(), packet.getPacketFileSize(),
					packet.getIconFileName(), packet.getDescription(),
					packet.getVersion(), packet.getNumericVersion(),
					packet.getMinAppVersion(), packet.getMinAppNumericVersion(),
					packet.getCenterLat(), packet.getCenterLon() });
		}

		// storing filters
		if (packet.hasFilters()) {

			// Each filter becomes one PACKET_FILTER row keyed by place, type, language and numeric
			// version, not by a generated id, so that tuple links the filter to its packet. The
			// rows share the packet insert's transaction.
			for (String filter : packet.getFilters()) {
				this.simpleJdbcTemplate
						.update("insert into PACKET_FILTER(id_place,id_type,id_lang,numeric_version,filter) values(?,?,?,?,?)",
								new Object[] { packet.getPlaceId(),
										packet.getPacketType(),
										packet.getLngId(),
										packet.getNumericVersion(), filter });
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getMapDef(int)
	 */
	@Override
	@Cacheable(cacheName = "maps")
	@Transactional(readOnly = true)
	public MapDef getMapDef(final int packetId) {
		// Reads the map columns from a packet's V_PACKET row, so the argument is a packet id and
		// the result is the map that packet belongs to.
		Args.checkCondition(packetId > 0);

		String sql = "select id_map,id_lang,id_place,map_name,map_file_name,map_icon_file_name,map_file_size,map_descr,"
				+ "map_version,map_polygon_ver,map_polygon_color,map_filter, map_polygon_nodes,map_min_zoom,map_max_zoom from V_PACKET where id_packet=?";
		// Uses the map_-prefixed view columns. A MapArea is built only when the polygon is valid
		// and both zooms are positive; otherwise null is passed. The trailing null argument is
		// left unset.
		RowMapper<MapDef> mapper = new RowMapper<MapDef>() {

			@Override
			public MapDef mapRow(ResultSet rs, int rowNum) throws SQLException {
				MapDef def = new MapDef(rs.getInt("id_map"),
						rs.getString("id_lang"), rs.getString("id_place"),
						rs.getString("map_name"),
						rs.getString("map_file_name"),
						rs.getString("map_icon_file_name"),
						rs.getString("map_descr"),
						rs.getString("map_version"), null, null,
						rs.getLong("map_file_size"),
						rs.getString("map_filter"),
						toMapArea(
								toPolygon(rs.getInt("map_polygon_ver"),
										rs.getInt("map_polygon_color"),
										rs.getString("map_polygon_nodes")),
								rs.getInt("map_min_zoom"),
								rs.getInt("map_max_zoom")), null);
				return def;
			}
		};
		// Exactly one row must match the packet id, or queryForObject throws.
		return this.simpleJdbcTemplate.queryForObject(sql, mapper, new Integer(packetId));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getMapDef(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	@Cacheable(cacheName = "maps")
	@Transactional(readOnly = true)
	public MapDef getMapDef(final String placeId, final String lng) {
		// Place and language are both required, since the lookup must narrow to one map.
		Args.checkNotNull(placeId);
		Args.checkNotNull(lng);

		// The V_MAP columns have no map_ prefix for icon, description, version, filter, polygon
		// and zoom, unlike the V_PACKET columns in the packet-id lookup.
		String sql = "select * from V_MAP where id_place=? and id_lang=?";
		Object[] args = new Object[] { placeId, lng };
		RowMapper<MapDef> mapper = new RowMapper<MapDef>() {

			@Override
			public MapDef mapRow(ResultSet rs, int rowNum) throws SQLException {
				MapDef def = new MapDef(rs.getInt("id_map"),
						rs.getString("id_lang"), rs.getString("id_place"),
						rs.getString("map_name"),
						rs.getString("map_file_name"),
						rs.getString("icon_file_name"),
						rs.getString("descr"), rs.getString("version"), null,
						null, rs.getLong("map_file_size"),
						rs.getString("filter"),
						toMapArea(
								toPolygon(rs.getInt("polygon_ver"),
										rs.getInt("polygon_color"),
										rs.getString("polygon_nodes")),
								rs.getInt("min_zoom"), rs.getInt("max_zoom")),
						null);
				return def;
			}
		};
		// queryForObject throws unless exactly one map matches the place and language.
		return this.simpleJdbcTemplate.queryForObject(sql, mapper, args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getMapDef(java.lang.String)
	 */
	@Override
	@Cacheable(cacheName = "mapsList")
	@Transactional(readOnly = true)
	public List<MapDef> getMapDef(final String lng) {
		// A null language lists every map; otherwise only maps in that language are listed.
		StringBuilder sql = new StringBuilder("select * from V_MAP ");
		Object[] args = null;

		if (lng == null) {
			sql.append(";");
			args = new Object[] {};
		} else {
			sql.append(" where id_lang=?");
			args = new Object[] { lng };
		}

		// Maps each V_MAP row with the same column mapping as the place-and-language lookup.
		RowMapper<MapDef> mapper = new RowMapper<MapDef>() {

			@Override
			public MapDef mapRow(ResultSet rs, int rowNum) throws SQLException {
				MapDef def = new MapDef(rs.getInt("id_map"),
						rs.getString("id_lang"), rs.getString("id_place"),
						rs.getString("map_name"),
						rs.getString("map_file_name"),
						rs.getString("icon_file_name"),
						rs.getString("descr"), rs.getString("version"), null,
						null, rs.getLong("map_file_size"),
						rs.getString("filter"),
						toMapArea(
								toPolygon(rs.getInt("polygon_ver"),
										rs.getInt("polygon_color"),
										rs.getString("polygon_nodes")),
								rs.getInt("min_zoom"), rs.getInt("max_zoom")),
						null);
				return def;
			}
		};
		// args is an empty array when no language is given, matching a statement with no
		// placeholders.
		return this.simpleJdbcTemplate.query(sql.toString(), mapper, args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getMapDef(java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	@Cacheable(cacheName = "mapsList")
	@Transactional(readOnly = true)
	public List<MapDef> getMapDef(final String[] placeIds, final String lng) {
		// The array must not be null. Each element is trimmed in place, which changes the caller's
		// array, and a null element throws a NullPointerException.
		Args.checkNotNull(placeIds);
		for (int i = 0; i < placeIds.length; i++) {
			placeIds[i] = placeIds[i].trim();
		}

		String sql = null;
		// Named parameters let the template expand the placeids list into one placeholder per
		// element, which positional binding of a single value could not do.
		Map<String, Object> args = new HashMap<String, Object>();
		
		if(lng == null) {
			// With no language, maps for the listed places are returned in every language.
			sql = "select * from V_MAP where id_place in (:placeids)";
			args.put("placeids", Arrays.asList(placeIds));			
		}
		else {
			sql = "select * from V_MAP where id_lang=:lang and id_place in (:placeids)";
			args.put("placeids", Arrays.asList(placeIds));
			args.put("lang", lng);
		}

		RowMapper<MapDef> mapper = new RowMapper<MapDef>() {

			@Override
			public MapDef mapRow(ResultSet rs, int rowNum) throws SQLException {
				MapDef def = new MapDef(rs.getInt("id_map"),
						rs.getString("id_lang"), rs.getString("id_place"),
						rs.getString("map_name"),
						rs.getString("map_file_name"),
						rs.getString("icon_file_name"),
						rs.getString("descr"), rs.getString("version"), null,
						null, rs.getLong("map_file_size"),
						rs.getString("filter"),
						toMapArea(
								toPolygon(rs.getInt("polygon_ver"),
										rs.getInt("polygon_color"),
										rs.getString("polygon_nodes")),
								rs.getInt("min_zoom"), rs.getInt("max_zoom")),
						null);
				return def;
			}
		};
		// Only the named template takes a parameter map, so this is the one call that goes through
		// it.
		return this.namedJdbcTemplate.query(sql, args, mapper);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#insert(com.valralor.mobitrip.commons
	 * .map.MapDef)
	 */
	@Override
	@TriggersRemove(cacheName = { "maps", "mapsList", "mapsFileNameList" }, removeAll = true, when = When.AFTER_METHOD_INVOCATION)
	@Transactional
	public void insert(MapDef map) {
		// Writes the map row and then its filter rows in one transaction, and clears all map
		// caches afterwards.
		Args.checkNotNull(map);

		StringBuilder sql = new StringBuilder(
				"insert into MAP_DEF(id_place,id_lang,map_name,map_file_name,map_file_size,"
						+ "icon_file_name,descr,version,numeric_version");

		// Nine base columns, or fourteen with the two zoom and three polygon columns; the
		// placeholder count follows the same choice.
		if (map.hasPolygon()) {
			sql.append(",min_zoom,max_zoom,polygon_ver,polygon_color,polygon_nodes");
			sql.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// The map area supplies both zooms and its polygon supplies version, color and node
			// text, in the order of the appended columns.
			MapArea ma = map.getMapArea();
			Polygon po = ma.getPolygon();
			this.simpleJdbcTemplate.update(sql.toString(), new Object[] {
					map.getPlaceId(), map.getLngId(), map.getMapName(),
					map.getMapFileName(), map.getMapFileSize(),
					map.getIconFileName(), map.getDescription(),
					map.getVersion(), map.getNumericVersion(),
					ma.getMinZoom(), ma.getMaxZoom(),
					po.getVersion(), po.getColor(),
					po.getNodesStr() });
		} else {
			sql.append(") values(?,?,?,?,?,?,?,?,?)");
			this.simpleJdbcTemplate.update(sql.toString(), new Object[] {
					map.getPlaceId(), map.getLngId(), map.getMapName(),
					map.getMapFileName(), map.getMapFileSize(),
					map.getIconFileName(), map.getDescription(),
					map.getVersion(), map.getNumericVersion() });
		}

		// storing filters
		if (map.hasFilters()) {

			// Each filter becomes one MAP_FILTER row keyed by place, language and numeric version,
			// which is how the filter links back to its map.
			for (String filter : map.getFilters()) {
				this.simpleJdbcTemplate
						.update("insert into MAP_FILTER(id_place,id_lang,numeric_version,filter) values(?,?,?,?)",
								new Object[] { map.getPlaceId(),
										map.getLngId(),
										map.getNumericVersion(), filter });
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getSortedMapFileNamesList()
	 */
	@Override
	@Cacheable(cacheName = "mapsFileNameList")
	@Transactional(readOnly = true)
	public List<String> getSortedMapFileNamesList() {
		// Lists every map file name in MAP_DEF, sorted by the database; without distinct, a name
		// stored twice appears twice.
		String sql = "select map_file_name from MAP_DEF order by map_file_name";
		Object[] args = null;
		// Each row contributes only its file name.
		RowMapper<String> mapper = new RowMapper<String>() {

			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("map_file_name");
			}
		};
		return this.simpleJdbcTemplate.query(sql.toString(), mapper, args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#getSortedPacketFileNamesList()
	 */
	@Override
	@Cacheable(cacheName = "datapacketsFileNameList")
	@Transactional(readOnly = true)
	public List<String> getSortedPacketFileNamesList() {
		// Lists every packet file name in PACKET_DEF, sorted by the database and without removing
		// duplicates.
		String sql = "select packet_file_name from PACKET_DEF order by packet_file_name";
		Object[] args = null;
		RowMapper<String> mapper = new RowMapper<String>() {

			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("packet_file_name");
			}
		};
		return this.simpleJdbcTemplate.query(sql.toString(), mapper, args);
	}

	@Override
	@Cacheable(cacheName = "diffpacketsList")
	@Transactional(readOnly = true)
	public List<DiffPacketDef> getDiffPacketDef(List<PacketDef> installedPackets) {
		// Delegates with no app version, so only the installed packets narrow the result.
		return getDiffPacketDef(installedPackets, null);
	}

	@Override
	@Cacheable(cacheName = "diffpacketsList")
	@Transactional(readOnly = true)
	public List<DiffPacketDef> getDiffPacketDef(
			List<PacketDef> installedPackets, final String appVersion) {
		// Selects the diff packets from V_DP that can upgrade the given installed packets.
		StringBuilder sql = new StringBuilder(
				"select id_packet,id_place,id_lang,id_type,from_version,to_version,packet_file_name,packet_file_size,"
						+ "descr,min_app_version from V_DP dp");

		// A null list is treated as empty, and with no packets every diff packet qualifies,
		// limited only by app version.
		int plen = (installedPackets == null) ? 0 : installedPackets.size();

		List<Object> args = new ArrayList<Object>();
		// Each installed packet adds one bracketed group of four conditions, and the groups are
		// OR-joined inside one outer bracket so a later "and" applies to all of them. Two
		// installed packets give "where ((...) or (...))" with eight args.
		if (plen > 0) {
			sql.append(" where (");
			int pcounter = 0;
			for (PacketDef pkt : installedPackets) {
				sql.append("(id_place=? and id_lang=? and id_type=? and from_numeric_version=?)");
				args.add(pkt.getPlaceId());
				args.add(pkt.getLngId());
				args.add(new Integer(pkt.getPacketType()));
				args.add(new Integer(pkt.getNumericVersion()));

				// The counter puts "or" between groups but not after the last one.
				if (pcounter < plen - 1)
					sql.append(" or ");
				pcounter++;
			}
			sql.append(")");
		}

		// Args are present only when installed packets were given, so this choice decides between
		// opening and extending the WHERE clause.
		if (appVersion != null) {
			if (args.size() > 0) {
				sql.append(" and numeric_min_app_version <=?");
			} else {
				sql.append(" where numeric_min_app_version <=?");
			}
			args.add(Integer.valueOf(Version.fromString(appVersion)));
		}

		// The two null constructor arguments are left unset by this lookup.
		RowMapper<DiffPacketDef> mapper = new RowMapper<DiffPacketDef>() {

			@Override
			public DiffPacketDef mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				DiffPacketDef def = new DiffPacketDef(rs.getInt("id_packet"),
						rs.getString("id_lang"), rs.getInt("id_type"),
						rs.getString("id_place"), rs.getString("packet_file_name"),
						rs.getString("descr"),
						rs.getString("from_version"),
						rs.getString("to_version"), null, null, rs
								.getLong("packet_file_size"), rs
								.getString("min_app_version"));
				
				return def;
			}
		};
		// Arguments are bound in the order their placeholders were appended.
		return this.simpleJdbcTemplate.query(sql.toString(), mapper, args.toArray());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valralor.mobitrip.commons.db.MobitripDAO#insert(com.valralor.mobitrip.commons
	 * .packet.DiffPacketDef)
	 */
	@Override
	@TriggersRemove(cacheName = { "diffpackets", "diffpacketsList",
			"diffpacketsFileNameList" }, removeAll = true, when = When.AFTER_METHOD_INVOCATION)
	@Transactional
	public void insert(DiffPacketDef packet) {
		// Writes one DIFF_PACKET_DEF row per source version, all sharing the same file, target
		// version and minimum app version. A diff from numeric versions 3 and 4 to version 5
		// writes two rows.
		Args.checkNotNull(packet);

		for (int i = 0; i < packet.getFromNumericVersionsCount(); i++) {
			// The text form of each source version is looked up by its numeric version, so both
			// forms stored in a row belong together.
			int numVersion = packet.getFromNumericVersionAt(i);
			String strVersion = packet.getFromVersion(numVersion);

			this.simpleJdbcTemplate
					.update("insert into DIFF_PACKET_DEF(id_place,id_lang,id_type,packet_file_name,packet_file_size,descr,from_version,"
							+ "from_numeric_version,to_version,to_numeric_version,min_app_version,numeric_min_app_version)"
							+ "values(?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { packet.getPlaceId(),
									packet.getLngId(), packet.getPacketType(),
									packet.getPacketFileName(), packet.getPacketFileSize(), packet.getDescription(),
									strVersion, numVersion,
									packet.getToVersion(),
									packet.getToNumericVersion(), packet.getMinAppVersion(), packet.getMinAppNumericVersion() });
		}
	}

	@Override
	@Cacheable(cacheName = "diffpackets")
	@Transactional(readOnly = true)
	public DiffPacketDef getDiffPacketDef(final int packetId) {
		Args.checkCondition(packetId > 0);
		// Reads a single diff packet by id from V_DP.
		String sql = "select id_packet,id_place,id_lang,id_type,from_version,to_version,packet_file_name,packet_file_size, descr, min_app_version from V_DP where id_packet=?";
		RowMapper<DiffPacketDef> mapper = new RowMapper<DiffPacketDef>() {

			@Override
			public DiffPacketDef mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				
				DiffPacketDef def = new DiffPacketDef(rs.getInt("id_packet"),
						rs.getString("id_lang"), rs.getInt("id_type"),
						rs.getString("id_place"), rs.getString("packet_file_name"),
						rs.getString("descr"),
						rs.getString("from_version"),
						rs.getString("to_version"), null, null, rs
								.getLong("packet_file_size"), rs
								.getString("min_app_version"));
				
				return def;
			}
		};
		// queryForObject throws unless exactly one row has this id.
		return this.simpleJdbcTemplate.queryForObject(sql, mapper,
				new Integer(packetId));
	}

	@Override
	@Cacheable(cacheName = "diffpacketsFileNameList")
	@Transactional(readOnly = true)
	public List<String> getSortedDiffPacketFileNamesList() {
		// One diff file can span several rows, one per source version, so distinct lists each file
		// name once.
		String sql = "select distinct packet_file_name from DIFF_PACKET_DEF order by packet_file_name";
		Object[] args = null;
		RowMapper<String> mapper = new RowMapper<String>() {

			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("packet_file_name");
			}
		};
		return this.simpleJdbcTemplate.query(sql.toString(), mapper, args);
	}

	@Override
	@TriggersRemove(cacheName = { "diffpackets", "diffpacketsList",
			"diffpacketsFileNameList" }, removeAll = true, when = When.AFTER_METHOD_INVOCATION)
	@Transactional
	public void removeDiffPacket(final String packetFileName) {
		String sql = "delete from DIFF_PACKET_DEF where packet_file_name=?";
		// Deletes every row with this file name, so all source-version rows of one diff file go
		// together.
		this.simpleJdbcTemplate.update(sql, new Object[] { packetFileName });
	}

	@Override
	@TriggersRemove(cacheName = { "datapackets", "datapacketsList",
			"datapacketsFileNameList" }, removeAll = true, when = When.AFTER_METHOD_INVOCATION)
	@Transactional
	public void removePacket(final String packetFileName) {
		String sql = "delete from PACKET_DEF where packet_file_name=?";
		// Deletes every packet row with this file name, then clears the data-packet caches.
		this.simpleJdbcTemplate.update(sql, new Object[] { packetFileName });
	}

	@Override
	@TriggersRemove(cacheName = { "maps", "mapsList", "mapsFileNameList" }, removeAll = true, when = When.AFTER_METHOD_INVOCATION)
	@Transactional
	public void removeMap(final String mapFileName) {
		String sql = "delete from MAP_DEF where map_file_name=?";
		// Deletes every map row with this file name, then clears the map caches.
		this.simpleJdbcTemplate.update(sql, new Object[] { mapFileName });
	}

	/**
	 * Not cached, unlike the other read methods, so each call reads the stored value afresh.
	 */
	@Override
	@Transactional(readOnly = true)
	public long getPacketsLastUpdatedTimestamp() {
		String sql = "select update_time from UPDATETIME";
		// queryForObject needs UPDATETIME to hold exactly one row, or it throws.
		Timestamp timestamp = this.simpleJdbcTemplate.queryForObject(sql,
				Timestamp.class, new Object[] {});
		// Returned as milliseconds since the epoch.
		return timestamp.getTime();
	}

	@Override
	@Transactional(readOnly = true)
	public long getMapsLastUpdatedTimestamp() {
		// Maps share the packets' update time
		return getPacketsLastUpdatedTimestamp();
	}

	/**
	 * Returns null unless node text is present and both version and color are positive. getInt
	 * gives 0 for a SQL NULL, so missing polygon columns also yield null. A constructor failure is
	 * printed and yields null, so a bad node string leaves the definition without a polygon
	 * instead of failing the query.
	 */
	static Polygon toPolygon(int polyVer, int polyCol,
			String polyNodes) {
		Polygon pol = null;
		if (polyNodes != null && polyVer > 0 && polyCol > 0) {
			try {
				pol = new DataPacketPolygon(polyVer, polyCol, polyNodes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return pol;
	}

	/**
	 * Returns null unless a polygon exists and both zooms are positive; a min zoom of 10 with a
	 * max zoom of 0, as read from a NULL column, gives null. A constructor failure is printed and
	 * also yields null.
	 */
	static MapArea toMapArea(Polygon polygon, int minZoom, int maxZoom) {
		MapArea mapArea = null;

		if (minZoom > 0 && maxZoom > 0 && polygon != null) {
			try {
				mapArea = new MapArea(polygon, minZoom, maxZoom);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return mapArea;
	}

}
