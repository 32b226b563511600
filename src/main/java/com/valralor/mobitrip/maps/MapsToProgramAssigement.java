/*
 * Records, for one program, which map files it uses, at which zoom, and which other programs also
 * use each file. Files used by no other program count as exclusive, and their bytes are what
 * removing this program's maps would free; all files count toward the totals. addFile and toParcel
 * are synchronized on the instance. fromParcel rebuilds an instance by replaying addFile, so
 * exclusivity and overlaps are recomputed rather than stored.
 */
package com.valralor.mobitrip.maps;

import android.content.Context;
import android.os.Parcel;
import android.util.Pair;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigenes maps to programs.
 * 
 */
public class MapsToProgramAssigement {
    private Program program;
    private long totlaFilesSize = 0;
    private int totalFilesNumber = 0;
    private long exclusiveFilesSize = 0;
    private int exclusiveFilesNumber = 0;
    /**
     * Per file: the zoom level and the other programs sharing it, as stored when the file was
     * first added.
     */
    private Map<File, Pair<Integer, List<Program>>> totalFiles = new HashMap<File, Pair<Integer, List<Program>>>();
    private Set<File> exclusiveFiles = new HashSet<File>();
    /**
     * Maps each zoom level to every other program sharing any file at that zoom, merged across all
     * addFile calls.
     */
    private Map<Integer, Set<Program>> overlapedPrograms = new HashMap<Integer, Set<Program>>();

    /**
     * Creates mapping set
     */
    public MapsToProgramAssigement(Program program) {
        this.program = program;
    }

    /**
     * Adds single map file
     */
    public synchronized void addFile(File file, int zoom, List<Program> overlappedPrograms) {
        // The caller's list is copied so that removing this program below does not change it.
        List<Program> overlapps = null;
        if (overlappedPrograms != null) {
            overlapps = new ArrayList<Program>(overlappedPrograms);
        } else {
            overlapps = new ArrayList<Program>();
        }
        if (this.program != null) {
            // A program is never its own overlap; for example, overlaps [P, Q] given to program P
            // become [Q].
            overlapps.remove(this.program);
        }
        // A repeated file keeps its first zoom and overlaps and is not counted again, so sizes and
        // counts stay per distinct file.
        if (!this.totalFiles.containsKey(file)) {
            this.totalFiles.put(file, new Pair<Integer, List<Program>>(zoom, overlapps));
            // Example: a new 1000-byte file with overlaps [Q] adds 1000 to the total size and 1 to
            // the total count but nothing to the exclusive figures; with no overlaps it adds to
            // both.
            if (overlapps.size() == 0) {
                this.exclusiveFilesSize += file.length();
                this.exclusiveFilesNumber++;
                this.exclusiveFiles.add(file);
            }
            this.totlaFilesSize += file.length();
            this.totalFilesNumber++;
        }
        // This runs even for a repeated file, so overlaps given later are still merged into that
        // zoom's set.
        if (overlapps.size() > 0) {
            Set<Program> overlappedSet = this.overlapedPrograms.get(zoom);
            if (overlappedSet == null) {
                overlappedSet = new HashSet<Program>();
                this.overlapedPrograms.put(zoom, overlappedSet);
            }
            overlappedSet.addAll(overlapps);
        }
    }

    /**
     * Returns set of exclusive map files
     */
    public Set<File> getExclusiveFiles() {
        return this.exclusiveFiles;
    }

    /**
     * Returns program to which these maps belongs to
     */
    public Program getProgram() {
        return this.program;
    }

    /**
     * Returns programs which have intersection with these maps
     */
    public Map<Integer, Set<Program>> getOverlapedPrograms() {
        return this.overlapedPrograms;
    }

    /**
     * Returns number of exclusive files
     */
    public int getExclusiveFilesNumber() {
        return this.exclusiveFilesNumber;
    }

    /**
     * Returns size of exclusive files in bytes
     */
    public long getExclusiveFilesSize() {
        return this.exclusiveFilesSize;
    }

    /**
     * Returns number of total files
     */
    public int getTotalFilesNumber() {
        return this.totalFilesNumber;
    }

    /**
     * Returns size of total files in bytes
     */
    public long getTotlaFilesSize() {
        return this.totlaFilesSize;
    }

    /**
     * Returns human readable file size
     */
    public String getMapSizeString(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // The first line is what removal would free; the second is the full size of the program's
        // maps.
        sb.append(ctx.getString(R.string.data_map_total_exclusize_size_to_remove)).append(": ")
                .append(AppUtils.getSizeStringFromBytes(this.exclusiveFilesSize)).append("\n");
        sb.append(ctx.getString(R.string.data_map_total_size)).append(": ")
                .append(AppUtils.getSizeStringFromBytes(this.totlaFilesSize));
        return sb.toString();
    }

    /**
     * Helper method to serialize into parcel.
     * 
     * @param dest
     */
    public synchronized void toParcel(Parcel dest) {
        // The program itself is not written here; the enclosing structure writes it before calling
        // this.
        Set<File> files = this.totalFiles.keySet();
        dest.writeInt(files.size());
        for (File fileKey : files) {
            Pair<Integer, List<Program>> fileDesc = this.totalFiles.get(fileKey);
            dest.writeString(fileKey.getAbsolutePath());
            // Each record is the path, the zoom, the count of sharing programs, then an id and
            // language id per sharing program, which is the order fromParcel reads.
            dest.writeInt(fileDesc.first);
            dest.writeInt(fileDesc.second.size());
            for (Program pr : fileDesc.second) {
                dest.writeString(pr.getId());
                dest.writeInt(pr.getLanguageId());
            }
        }
    }

    /**
     * Helper method to create desc from parcel
     * 
     * @param program
     *            program to create
     * @param programModesManager
     *            program mode manager
     * @param in
     *            to create from
     */
    public static MapsToProgramAssigement fromParcel(Program program,
            ProgramModesManager programModesManager, Parcel in) {
        MapsToProgramAssigement mapsToProgramAssigement = new MapsToProgramAssigement(program);
        int totalFilesSize = in.readInt();
        for (int i = 0; i < totalFilesSize; i++) {
            String filePath = in.readString();
            File mapFile = new File(filePath);
            // A cached file that has disappeared makes the whole restore fail instead of yielding
            // partial data.
            if (!mapFile.exists()) {
                throw new IllegalArgumentException(
                        "Map assigement cache restoration failed, file: " + filePath + " not found");
            }
            int zoom = in.readInt();
            int size = in.readInt();
            List<Program> dependentPrograms = new ArrayList<Program>();
            for (int j = 0; j < size; j++) {
                String programId = in.readString();
                int languageId = in.readInt();
                // Sharing programs are resolved only through the program cache, unlike the owner,
                // which the caller resolves.
                Program dependentProgram = programModesManager.getProgramFromCache(programId,
                        languageId);
                dependentPrograms.add(dependentProgram);
            }
            // Replaying addFile recomputes exclusivity, the sizes from current file lengths, and
            // the zoom overlap sets.
            mapsToProgramAssigement.addFile(new File(filePath), zoom, dependentPrograms);
        }
        return mapsToProgramAssigement;
    }

}
