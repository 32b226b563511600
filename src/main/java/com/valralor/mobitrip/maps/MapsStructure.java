/*
 * Collects the set of cached map files, their total byte size and one MapsToProgramAssigement per
 * program, kept in a TreeMap ordered by ProgramComparator. It can be written to and read back from
 * a Parcel, and through AppUtils to a cache file. Restoring needs a ProgramModesManager so program
 * ids can be turned back into Program objects. The parcel layout is the file count and paths, then
 * for each program its id, its language id and the assignment's own payload; fromParcel must read
 * them in exactly that order.
 */
package com.valralor.mobitrip.maps;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.places.comparators.ProgramComparator;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Assigenes programs and their maps
 * 
 */
public class MapsStructure implements Parcelable, Serializable {
    private static final long serialVersionUID = 9185040086591989561L;
    private long totalSize = 0;
    /**
     * Shared file set; a file added twice is counted only once in totalSize.
     */
    private Set<File> allFiles = new HashSet<File>();
    /**
     * Keys are compared with ProgramComparator, so a program the comparator treats as equal to an
     * existing key replaces that key's assignment.
     */
    private Map<Program, MapsToProgramAssigement> mapsToProgram = new TreeMap<Program, MapsToProgramAssigement>(
            new ProgramComparator());

    /**
     * Adds file to set of cached files
     */
    public void addFile(File file) {
        if (this.allFiles.add(file)) {
            // File.length() returns 0 for a missing file, so such files add nothing to the total.
            this.totalSize += file.length();
        }
    }

    /**
     * Adds program mapping to set of program assigenes
     */
    public void addProgramMapping(MapsToProgramAssigement programMaping) {
        this.mapsToProgram.put(programMaping.getProgram(), programMaping);
    }

    /**
     * Returns maps to program mapping by program
     */
    public MapsToProgramAssigement getMapsToProgramAssigement(Program program) {
        return this.mapsToProgram.get(program);
    }

    /**
     * Returns list of all maps to program assigements
     */
    public Collection<MapsToProgramAssigement> getAll() {
        // Returns the TreeMap's live values view in comparator order; later addProgramMapping
        // calls show up in it.
        return this.mapsToProgram.values();
    }

    /**
     * Returns formated description of total files size
     */
    public String getMapSizeString(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.data_map_total_size)).append(": ")
                .append(AppUtils.getSizeStringFromBytes(this.totalSize));
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.allFiles.size());
        for (File file : this.allFiles) {
            dest.writeString(file.getAbsolutePath());
        }

        dest.writeInt(this.mapsToProgram.size());
        // The program itself is written here as id and language id, because the assignment's
        // toParcel writes only its files.
        for (Program program : this.mapsToProgram.keySet()) {
            dest.writeString(program.getId());
            dest.writeInt(program.getLanguageId());
            MapsToProgramAssigement assigement = this.mapsToProgram.get(program);
            assigement.toParcel(dest);
        }
    }

    /**
     * Creates a structure from existing parcel
     * 
     * @param programModesManager
     *            program mode manager
     * @param in
     *            parcel to create from
     */
    public static MapsStructure fromParcel(ProgramModesManager programModesManager, Parcel in) {
        MapsStructure mapsStructure = new MapsStructure();
        int filesSize = in.readInt();
        for (int i = 0; i < filesSize; i++) {
            File file = new File(in.readString());
            // Going through addFile rebuilds totalSize from the current file lengths instead of
            // reading it from the parcel.
            mapsStructure.addFile(file);
        }

        int programsSize = in.readInt();
        for (int i = 0; i < programsSize; i++) {
            String programId = in.readString();
            int languageId = in.readInt();
            Program common = null;
            // The shared common program is resolved by this reserved id; every other id is looked
            // up in the program cache together with its language.
            if (programId.equals("common")) {
                common = programModesManager.getCommonProgram();
            } else {
                common = programModesManager.getProgramFromCache(programId, languageId);
            }
            // This throws IllegalArgumentException if a listed map file no longer exists, which
            // aborts the whole restore.
            MapsToProgramAssigement assigement = MapsToProgramAssigement.fromParcel(common,
                    programModesManager, in);
            mapsStructure.addProgramMapping(assigement);
        }
        return mapsStructure;
    }

    /**
     * Creates a structure from file.
     * 
     * @param filePath
     *            file to create from
     */
    public static MapsStructure createFromFromFile(String filePath,
            ProgramModesManager programModesManager) {
        return (MapsStructure) AppUtils.readFromFileCacheParcel(filePath,
                new MapsStructure.CREATOR(programModesManager));
    }

    /**
     * Writes structure into file
     * 
     * @param filePath
     *            file to write into
     * 
     */
    public void writeToFile(String filePath) {
        AppUtils.writeToFileCacheParcel(filePath, this);
    }

    /**
     * Deletes cache file
     */
    public static void removeCacheFile() {
        // Always targets the fixed cache path from DirUtils, whatever path was given to
        // writeToFile.
        File file = new File(DirUtils.MAPS_ASSIGEMENT_CACHE_FILE);
        file.delete();
    }

    /**
     * Each Creator instance carries the ProgramModesManager that fromParcel needs, so one is
     * created per use with its manager.
     */
    public static final class CREATOR implements Parcelable.Creator<MapsStructure> {
        private ProgramModesManager programModesManager;

        public CREATOR(ProgramModesManager programModesManager) {
            this.programModesManager = programModesManager;
        }

        public MapsStructure createFromParcel(Parcel in) {
            return MapsStructure.fromParcel(this.programModesManager, in);
        }

        public MapsStructure[] newArray(int size) {
            return new MapsStructure[size];
        }
    }

}
