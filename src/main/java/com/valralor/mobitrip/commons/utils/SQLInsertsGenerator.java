/*
 * Command-line tool that reads two colon-separated files, one of map definitions and one of packet
 * definitions, and writes an SQL INSERT statement for each row to an output file. main passes the
 * "-m", "-p" and "-o" arguments to init through the constructor, then genSQLFile parses both
 * inputs into MapDef and DataPacketDef objects. All map inserts are written before any packet
 * insert, because each packet row looks up its map's id with a subquery.
 */
package com.valralor.mobitrip.commons.utils;

import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SQLInsertsGenerator {

    /**
     * String.split treats this as a regular expression; a colon has no special meaning there, so
     * it splits literally.
     */
    final static String TOKEN_SEPERATOR = ":";

    final static String INSERT_MAP_TEMPLATE_SQL =
            "insert into MAP_DEF(id_place,id_lang,map_name,map_file_name,descr,version)values('%s','%s','%s','%s','%s','%s');";

    /**
     * The subquery finds the parent map by place prefix and language, so the matching map row must
     * already exist when this statement runs.
     */
    final static String INSERT_PACKET_TEMPLATE_SQL =
            "insert into PACKET_DEF(id_map,id_place,id_type,id_lang,packet_name,packet_file_name,icon_file_name,descr,version)values((select id_map from MAP_DEF md where md.id_place='%s' and md.id_lang='%s'),'%s',%d,'%s','%s','%s','%s','%s','%s');";

    private static final Logger log = Logger.getLogger(SQLInsertsGenerator.class);

    String mapsCSVfile;

    String packetsCSVfile;

    String outputSQLfile;


    /**
     * Each text value is escaped with esc; because String.format prints a null argument as the
     * word null, a null field ends up as 'null' in the SQL.
     */
    String toInsertSql(MapDef m) {

        return String.format(INSERT_MAP_TEMPLATE_SQL, esc(m.getPlaceId()), esc(m.getLngId()),
                esc(m.getMapName()), esc(m.getMapFileName()), esc(m.getDescription()), esc(m.getVersion()));
    }


    String toInsertSql(DataPacketDef p) {

        String placeId = p.getPlaceId();

        // The map's place id is the packet's place id cut at its last underscore, e.g. "rome_01"
        // gives "rome"; with no underscore, lastIndexOf returns -1 and substring throws.
        String mPlaceId = placeId.substring(0, placeId.lastIndexOf("_"));

        return String.format(INSERT_PACKET_TEMPLATE_SQL, esc(mPlaceId), esc(p.getLngId()),
                esc(p.getPlaceId()), p.getPacketType(), esc(p.getLngId()), esc(p.getPacketName()),
                esc(p.getPacketFileName()), esc(p.getIconFileName()), esc(p.getDescription()), esc(p.getVersion()));

    }


    private static String esc(Object v) {

        // Doubling single quotes keeps a value inside its quoted SQL literal, e.g. O'Hara becomes
        // O''Hara.
        return v == null ? null : v.toString().replace("'", "''");
    }


    public SQLInsertsGenerator(String[] args) {

        init(args);
    }


    public void init(String[] args) {

        // Only the count is checked, so the three flag/value pairs may come in any order; a
        // missing flag leaves its field null.
        if (args.length != 6) {
            throw new IllegalArgumentException(
                    String.format(
                            "usage: ./java -jar %s %s  -m maps_CSV_file -p packets_CSV_file -o output_SQL_file",
                            "mobitrip-commons.jar", this.getClass().getCanonicalName()));
        }

        Map<String, String> params = parseArgs(args);

        mapsCSVfile = params.get("-m");
        packetsCSVfile = params.get("-p");
        outputSQLfile = params.get("-o");
    }


    private Map<String, String> parseArgs(String[] args) {

        Map<String, String> map = new HashMap<String, String>();

        // Each argument becomes a key for the one after it, so values also appear as keys; only
        // the "-m", "-p" and "-o" entries are read.
        for (int i = 0; i < args.length; i++) {
            if (i < args.length - 1) {
                map.put(args[i], args[i + 1]);
            }
        }

        return map;
    }


    MapDef toMap(String csvMap) {

        String[] tokens = csvMap.split(TOKEN_SEPERATOR);

        // split drops trailing empty strings, so a line whose last field is empty, such as
        // "a:b:c:d:e:f:", yields six tokens and is rejected.
        if (tokens.length != 7) {

            throw new IllegalArgumentException("incorrect token");
        }
        // ID_PLACE, ID_LANG, MAP_NAME, MAP_FILE_NAME,MAP_ICON_NAME,CATEGORY, DESCR

        return new MapDef(1, tokens[0], tokens[1], tokens[2], tokens[3],
                tokens[4], tokens[5], tokens[6], "ANY", null, null);

    }


    DataPacketDef toPacket(String csvPacket) {

        // The second token must parse as an integer packet type; otherwise parseInt throws, and
        // genSQLFile logs the error and skips the line.
        String[] tokens = csvPacket.split(TOKEN_SEPERATOR);

        if (tokens.length != 8) {
            throw new IllegalArgumentException("incorrect token");
        }
        // ID_PLACE, ID_TYPE, ID_LANG, PACKET_NAME, PACKET_FILE_NAME,ICON_FILE_NAME,CATEGORY,
        // DESCR

        return new DataPacketDef(1, tokens[0],
                Integer.parseInt(tokens[1]), tokens[2], tokens[3], tokens[4], tokens[5], tokens[6],
                tokens[7]);

    }


    public void genSQLFile() {

        List<MapDef> mdefs = new ArrayList<MapDef>();

        List<DataPacketDef> pdefs = new ArrayList<DataPacketDef>();

        BufferedReader bread = null;

        try {

            bread = new BufferedReader(new FileReader(mapsCSVfile));

            String line = null;

            // Reading stops at the first blank line, so later lines are ignored; a line that fails
            // to parse is logged and skipped.
            while ((line = bread.readLine()) != null) {

                if (line.trim().length() > 0) {

                    try {

                        mdefs.add(toMap(line.trim()));
                    }
                    catch (Exception ex) {
                        log.error(ex);
                    }
                }
                else {
                    break;
                }
            }
            // The map reader is closed here before the variable is reused; the finally block
            // closes only the packet reader.
            bread.close();

            bread = new BufferedReader(new FileReader(packetsCSVfile));

            while ((line = bread.readLine()) != null) {

                if (line.trim().length() > 0) {

                    try {
                        pdefs.add(toPacket(line.trim()));
                    }
                    catch (Exception ex) {
                        log.error(ex);
                    }

                }
                else {
                    break;
                }
            }
        }
        catch (Exception err) {
            // An exception here, such as an input file that cannot be opened, stops all reading,
            // but the output is still written from whatever rows were collected.
            log.error(err);
        }
        finally {

            try {
                bread.close();
            }
            catch (Exception err) { // ignored
            }
        }

        PrintWriter pw = null;
        try {

            // Creates or truncates the output file; if it cannot be opened, the exception is
            // caught and nothing is written.
            pw = new PrintWriter(outputSQLfile);

            for (MapDef md : mdefs) {
                pw.println(toInsertSql(md));
            }

            // Two blank lines separate the map statements from the packet statements.
            pw.println();
            pw.println();

            for (DataPacketDef pd : pdefs) {
                pw.println(toInsertSql(pd));
            }
        }
        catch (IOException ioex) {

        }
        finally {
            if (pw != null) {
                pw.close();
            }
        }


    }


    /**
     * Expects arguments such as "-m maps.csv -p packets.csv -o out.sql".
     */
    public static void main(String[] args) {

        SQLInsertsGenerator generator = new SQLInsertsGenerator(args);

        generator.genSQLFile();

    }

}
