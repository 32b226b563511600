#!/usr/bin/env python3
# Builds the sample package files the data server replacement serves (stubs/data/packages): one city
# program "oldtown" in English as a data package (.agz), its upgrade 1.0.0 -> 1.1.0 (.ugz), its events
# package (.agz of packet type 7) and its map (.mgz), in the app's own formats. The SQLite tables are those of the app's empty assets
# (src/main/assets/mode.mgd and routes.mgd). Run from anywhere: python3 stubs/data/make-samples.py
import calendar, io, math, os, shutil, sqlite3, struct, tempfile, wave, zipfile, zlib
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', '..', 'src', 'main', 'assets')
OUT = os.path.join(HERE, 'packages')
LAT, LON = 50061400, 19937200  # microdegrees, as the app stores coordinates
POLYGON = ';'.join('%d;%d' % (LAT + dy, LON + dx) for dy, dx in ((-6000, -9000), (6000, -9000), (6000, 9000), (-6000, 9000)))

POLYGON_PDI = ''.join('%d;%d;%d\n' % (i + 1, LAT + dy, LON + dx) for i, (dy, dx) in enumerate(((-6000, -9000), (6000, -9000), (6000, 9000), (-6000, 9000))))

def num(v):  # Version.fromString
	a, b, c = (int(x) for x in v.split('.'))
	return a * 1000000 + b * 1000 + c

def xml(root, attrs, fields):  # the element layout PacketDef/MapDef.getXml() writes
	body = ''.join(v if k is None else '<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in fields)
	return ('<%s %s>%s</%s>' % (root, ' '.join('%s="%s"' % a for a in attrs), body, root)).encode()

def png(w, h, rgb):
	raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

def wav():  # 0.25 s of 440 Hz, 8 kHz mono 16 bit
	buf = io.BytesIO()
	with wave.open(buf, 'wb') as w:
		w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
		w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 440 * i / 8000))) for i in range(2000)))
	return buf.getvalue()

PLACES = [  # id, label, type, lat, lon, groups {group: ranking}, entity type (1 place, 2 event)
	(1, 'Market Square', 3, LAT, LON, {1: 400}, 1),
	(2, "St. Mary's Church", 1, LAT + 800, LON + 1100, {1: 350}, 1),
	(3, 'Cloth Hall Museum', 2, LAT - 300, LON - 200, {2: 300}, 1),
	(4, 'Castle Museum', 2, LAT - 4500, LON - 1800, {1: 250, 2: 350}, 1),
	(5, 'Summer Concert', 3, LAT + 100, LON + 300, {1: 300}, 2)]
NEW_PLACE = (6, 'Town Hall Tower', 1, LAT - 500, LON - 900, {1: 300}, 1)
ms = lambda *t: calendar.timegm(t + (0,) * (6 - len(t))) * 1000  # date and time in milliseconds; the app shows event times in GMT
EVENTS = [  # id, label, type, lat, lon, groups, start, end; all at the Market Square (place 1 of mode 1)
	(11, 'Summer Concert', 1, LAT + 100, LON + 300, {1: 300}, ms(2099, 6, 1, 18), ms(2099, 6, 1, 22)),
	(12, 'Jazz Night', 1, LAT + 100, LON + 300, {1: 250}, ms(2099, 6, 20, 20), ms(2099, 6, 20, 23)),
	(13, 'Christmas Fair', 2, LAT, LON, {2: 300}, ms(2099, 12, 1, 10), ms(2099, 12, 24, 20)),
	(14, 'Easter Fair', 2, LAT, LON, {2: 300}, ms(2020, 4, 1, 10), ms(2020, 4, 13, 20))]  # over: removed when the events mode opens

def database(template, fill, version):
	fd, path = tempfile.mkstemp(); os.close(fd)
	shutil.copy(os.path.join(ASSETS, template), path)
	db = sqlite3.connect(path)
	fill(db)
	db.execute('PRAGMA user_version=%d' % version); db.commit(); db.close()
	data = open(path, 'rb').read(); os.remove(path)
	return data

def data_db(places):
	def fill(db):
		db.executemany('INSERT INTO PLACE_TYPE_LABELS VALUES (?,?)', [(1, 'Church'), (2, 'Museum'), (3, 'Square')])
		db.executemany('INSERT INTO GROUP_TYPE_LABELS VALUES (?,?)', [(1, 'Monuments'), (2, 'Museums')])
		for pid, label, ptype, lat, lon, groups, entity in places:
			db.execute('INSERT INTO PLACES VALUES (?,0,?,?,?,?,?,4,12,1,?,?,-1,?,?,220,NULL)', (pid, lon, lat, label,
				'1.dgz' if pid == 1 else None, '%d.tgz' % pid, ptype, max(groups.values()), entity, int(pid == 1)))
			db.executemany('INSERT INTO PLACE_TO_GROUP VALUES (?,?,?,-1)', [(pid, g, r) for g, r in groups.items()])
			db.execute('INSERT INTO PLACE_TEXT VALUES (?,?)', (pid, '%s is one of the sights of the Old Town.' % label))
		db.execute('INSERT INTO EVENT VALUES (?,?,?,?,?)', (5, 4084020000000, 4084034400000, 1, 1))  # 2099-06-01 18:00-22:00 UTC, at place 1 of mode 1
		db.executemany('INSERT INTO TAG_TO_PLACE VALUES (?,?,?)', [(1, 1, 1), (2, 1, 0), (3, 2, 0), (4, 2, 0)])
		db.execute('INSERT INTO PICTURE_DESCRIPTION VALUES (?,?,?,?)', (1, 0, 'The Market Square at noon', 1))
	return database('mode.mgd', fill, 6)

def events_db():
	def fill(db):
		db.executemany('INSERT INTO PLACE_TYPE_LABELS VALUES (?,?)', [(1, 'Concert'), (2, 'Fair')])
		db.executemany('INSERT INTO GROUP_TYPE_LABELS VALUES (?,?)', [(1, 'Concerts'), (2, 'Fairs')])
		for pid, label, ptype, lat, lon, groups, start, end in EVENTS:
			db.execute('INSERT INTO PLACES VALUES (?,0,?,?,?,NULL,?,4,12,1,?,?,-1,2,0,220,NULL)', (pid, lon, lat, label, '%d.tgz' % pid, ptype, max(groups.values())))
			db.executemany('INSERT INTO PLACE_TO_GROUP VALUES (?,?,?,-1)', [(pid, g, r) for g, r in groups.items()])
			db.execute('INSERT INTO PLACE_TEXT VALUES (?,?)', (pid, '%s on the Market Square.' % label))
			db.execute('INSERT INTO EVENT VALUES (?,?,?,?,?)', (pid, start, end, 1, 1))
	return database('mode.mgd', fill, 6)

def routes_db(types):
	def fill(db):
		db.executemany('INSERT INTO route_types VALUES (?,?)', types)
		db.execute('INSERT INTO routes VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)', (1, 'oldtown', 2, 'Royal Way', 1, 2400, 2400, -65536, 2, 4, 3, 0, -1))
		db.executemany('INSERT INTO way_points VALUES (?,?,?,?,?,?,?)', [(1, t, n, lat, lon, 1, h) for t, n, lat, lon, h in [('Castle', 1, LAT - 4500, LON - 1800, 228),
			('Church', 2, LAT + 800, LON + 1100, 206), ('Market Square', 3, LAT, LON, 210), ('Barbican', 4, LAT + 4200, LON + 400, 215)]])
		db.execute('INSERT INTO modes VALUES (?,?)', (1, 1))
		db.executemany('INSERT INTO place_list VALUES (?,?,?)', [(1, 4, 1), (1, 2, 2), (1, 1, 3), (1, 1, -1)])
		db.execute('INSERT INTO route_text VALUES (?,?)', (1, 'From the castle through the Old Town to the Barbican.'))
		db.executemany('INSERT INTO way_point_text VALUES (?,?,?)', [(1, 1, 'The walk starts at the castle gate.'), (1, 2, "St. Mary's trumpet call sounds every hour."),
			(1, 3, 'The heart of the Old Town.'), (1, 4, 'The walk ends at the Barbican.')])
	return database('routes.mgd', fill, 4)

def details(version, places, entries, packet=1, ptype=1, description='Sights of the Old Town with a walking route.'):
	return xml('dataPacketDef', [('mapId', 1), ('packetId', packet)], [('elementsCount', entries + len(places)), ('filters', 'ANY'),
		('lngId', 'en'), ('placeId', 'oldtown'), ('packetType', ptype), ('packetFileName', 'oldtown_en_%d.agz' % ptype),
		('description', description), (None, '<polygon version="1" color="-16776961"><nodes>%s</nodes></polygon>' % POLYGON),
		('version', version), ('numericVersion', num(version)), ('minAppVersion', '1.0.0'), ('minAppNumericVersion', num('1.0.0')),
		('packetName', 'Old Town'), ('iconFileName', 'oldtown.png'), ('centerLon', LON), ('centerLat', LAT)])

def package(name, version, places, extra=(), route_types=((1, 'Walk'),)):
	entries = {'data.mgd': data_db(places), 'routes.mgd': routes_db(route_types), 'oldtown.png': png(16, 16, (200, 60, 40)),
		'1.ogz': png(24, 16, (90, 140, 200)), 'polygons.pdi': ('-16776961;1\n' + POLYGON_PDI).encode(), '1.dgz': wav(), '1.ogzr': png(32, 24, (200, 40, 40)), '1_en.dgzr': wav(), '1.tag': png(8, 8, (40, 160, 60)),
		'tags.pdi': b'tags;2\nid;title;description;ver;group;search;list;details;subdetails;map;picture\n'
			b'1;Free entry;No ticket needed;1;1;1;1;1;0;1;0\n2;Guided tours;Tours in English every hour;1;1;1;1;1;0;0;0\n'}
	entries.update(extra)
	entries['details.pdi'] = details(version, places, len(entries) + 1)
	write(name, entries)

def write(name, entries):
	with zipfile.ZipFile(os.path.join(OUT, name), 'w', zipfile.ZIP_DEFLATED) as z:
		for entry in sorted(entries):
			z.writestr(zipfile.ZipInfo(entry, (2024, 1, 1, 0, 0, 0)), entries[entry], zipfile.ZIP_DEFLATED)

os.makedirs(os.path.join(OUT, 'images'), exist_ok=True)
package('oldtown_en_1.agz', '1.0.0', PLACES)
package('oldtown_en_1_1.1.0.ugz', '1.1.0', PLACES + [NEW_PLACE], {'delta.pdi': xml('diffPacketDef', [('packetId', 2), ('mapId', 1)], [
	('filters', 'ANY'), ('lngId', 'en'), ('placeId', 'oldtown'), ('packetType', 1), ('packetFileName', 'oldtown_en_1_1.1.0.ugz'),
	('description', 'Adds the Town Hall Tower.'), ('minAppVersion', '1.0.0'), ('minAppNumericVersion', num('1.0.0')),
	('fromVersion', '1.0.0'), ('toVersion', '1.1.0')]), 'routetypes_remove.pdi': b'2\n'}, ((1, 'Walk'), (2, 'Boat trip')))  # the upgrade's route type 2 is on its removal list
events = {'data.mgd': events_db(), 'oldtown.png': png(16, 16, (200, 60, 40)), 'polygons.pdi': ('-16776961;1\n' + POLYGON_PDI).encode()}
events['details.pdi'] = details('1.0.0', EVENTS, len(events) + 1, 3, 7, 'Concerts and fairs in the Old Town.')
write('oldtown_en_7.agz', events)
write('oldtown_en.mgz', {'OpenStreetMap/cache.conf': b'tiles_per_file=32\n', 'OpenStreetMap/OpenStreetMap_16/4549_5552.mgm': png(8, 8, (230, 230, 220)),  # the file of 32 tiles at zoom 16 over the Old Town
	'oldtown.png': png(16, 16, (200, 60, 40)),
	'map_details.pdi': xml('mapDef', [('mapId', 1)], [('lngId', 'en'), ('placeId', 'oldtown'), ('mapName', 'Old Town map'),
		('mapFileName', 'oldtown_en.mgz'), ('iconFileName', 'oldtown.png'), ('filters', 'ANY'),
		(None, '<mapLocations><mapLocation id="2" title="Old Town" description="Offline map of the Old Town" location="OpenStreetMap" ver="1"/></mapLocations>'),
		('description', 'Street map of the Old Town.'), ('version', '1.0.0'), ('numericVersion', num('1.0.0')),
		(None, '<mapArea minZoom="10" maxZoom="18"><polygon version="1" color="-16776961"><nodes>%s</nodes></polygon></mapArea>' % POLYGON),
		('minAppVersion', '1.0.0'), ('minAppNumericVersion', num('1.0.0'))])})
open(os.path.join(OUT, 'images', '1.fogz'), 'wb').write(png(64, 48, (90, 140, 200)))  # full picture of place 1 (/pro/images/)
