-- PostgreSQL schema of the data server's storage, the tables and views named by
-- com.valralor.mobitrip.commons.db.impl.MobitripSpringDAOImpl and loaded by SQLInsertsGenerator's output.

create table MAP_DEF (
	id_map serial primary key,
	id_place varchar(24) not null,
	id_lang varchar(10) not null,
	map_name varchar(60) not null,
	map_file_name varchar(60) not null,
	map_file_size bigint,
	icon_file_name varchar(60),
	descr text,
	version varchar(20) not null,
	numeric_version integer,
	min_zoom integer,
	max_zoom integer,
	polygon_ver integer,
	polygon_color integer,
	polygon_nodes text
);

-- Keyed like the map it belongs to: place, language and numeric version.
create table MAP_FILTER (
	id_place varchar(24) not null,
	id_lang varchar(10) not null,
	numeric_version integer,
	filter varchar(60) not null
);

-- id_map is set only by SQLInsertsGenerator's inserts; the DAO's packets reach their map by place and language.
create table PACKET_DEF (
	id_packet serial primary key,
	id_map integer,
	id_place varchar(24) not null,
	id_type integer not null,
	id_lang varchar(10) not null,
	packet_name varchar(60) not null,
	packet_file_name varchar(60) not null,
	packet_file_size bigint,
	icon_file_name varchar(60),
	descr text,
	version varchar(20) not null,
	numeric_version integer,
	min_app_version varchar(20),
	numeric_min_app_version integer,
	center_lat bigint,
	center_lon bigint,
	polygon_ver integer,
	polygon_color integer,
	polygon_nodes text
);

-- Keyed like the packet it belongs to: place, type, language and numeric version.
create table PACKET_FILTER (
	id_place varchar(24) not null,
	id_type integer not null,
	id_lang varchar(10) not null,
	numeric_version integer,
	filter varchar(60) not null
);

-- One row per source version of a diff packet file.
create table DIFF_PACKET_DEF (
	id_packet serial primary key,
	id_place varchar(24) not null,
	id_lang varchar(10) not null,
	id_type integer not null,
	packet_file_name varchar(60) not null,
	packet_file_size bigint,
	descr text,
	from_version varchar(20) not null,
	from_numeric_version integer not null,
	to_version varchar(20) not null,
	to_numeric_version integer not null,
	min_app_version varchar(20),
	numeric_min_app_version integer
);

-- A single row: when maps, packets or diff packets last changed.
create table UPDATETIME (
	update_time timestamp with time zone not null
);

insert into UPDATETIME(update_time) values (now());

create function touch_updatetime() returns trigger as $$
begin
	update UPDATETIME set update_time = now();
	return null;
end
$$ language plpgsql;

create trigger MAP_DEF_UPDATETIME after insert or update or delete on MAP_DEF
	for each statement execute procedure touch_updatetime();
create trigger PACKET_DEF_UPDATETIME after insert or update or delete on PACKET_DEF
	for each statement execute procedure touch_updatetime();
create trigger DIFF_PACKET_DEF_UPDATETIME after insert or update or delete on DIFF_PACKET_DEF
	for each statement execute procedure touch_updatetime();

-- The current map of each place and language: its highest version.
create view V_MAP1 as
	select m.* from MAP_DEF m
	where not exists (select 1 from MAP_DEF n
		where n.id_place = m.id_place and n.id_lang = m.id_lang and n.numeric_version > m.numeric_version);

-- Current maps with their filters joined by commas.
create view V_MAP as
	select m.*,
		(select string_agg(f.filter, ',' order by f.filter) from MAP_FILTER f
			where f.id_place = m.id_place and f.id_lang = m.id_lang and f.numeric_version = m.numeric_version) as filter
	from V_MAP1 m;

-- Every packet version with its filters and the columns of its map.
create view V_PACKET as
	select p.id_packet, p.id_place, p.id_type, p.id_lang, p.packet_name, p.packet_file_name, p.packet_file_size,
		p.icon_file_name as packet_icon_file_name, p.descr as packet_descr, p.version as packet_version,
		p.numeric_version as packet_numeric_version, p.min_app_version, p.numeric_min_app_version,
		p.center_lat, p.center_lon, p.polygon_ver, p.polygon_color, p.polygon_nodes,
		(select string_agg(f.filter, ',' order by f.filter) from PACKET_FILTER f
			where f.id_place = p.id_place and f.id_type = p.id_type and f.id_lang = p.id_lang
				and f.numeric_version = p.numeric_version) as packet_filter,
		m.id_map, m.map_name, m.map_file_name, m.icon_file_name as map_icon_file_name, m.map_file_size,
		m.descr as map_descr, m.version as map_version, m.filter as map_filter, m.polygon_ver as map_polygon_ver,
		m.polygon_color as map_polygon_color, m.polygon_nodes as map_polygon_nodes,
		m.min_zoom as map_min_zoom, m.max_zoom as map_max_zoom
	from PACKET_DEF p
	left join V_MAP m on m.id_map = p.id_map
		or (p.id_map is null and m.id_place = p.id_place and m.id_lang = p.id_lang);

-- One row per packet and filter.
create view V_PACKET_FILTER as
	select p.id_packet, f.filter
	from PACKET_DEF p
	join PACKET_FILTER f on f.id_place = p.id_place and f.id_type = p.id_type and f.id_lang = p.id_lang
		and f.numeric_version = p.numeric_version;

create view V_DP as
	select * from DIFF_PACKET_DEF;
