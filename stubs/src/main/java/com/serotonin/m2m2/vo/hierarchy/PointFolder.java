/* Stand-in for the host platform (stubs/: no registry serves it). A folder of the point hierarchy. */
package com.serotonin.m2m2.vo.hierarchy;

import com.serotonin.m2m2.vo.DataPointSummary;

import java.util.ArrayList;
import java.util.List;

public class PointFolder {
    private final int id;
    private final String name;
    private final List<PointFolder> subfolders = new ArrayList<>();
    private final List<DataPointSummary> points = new ArrayList<>();

    public PointFolder(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<PointFolder> getSubfolders() {
        return subfolders;
    }

    public List<DataPointSummary> getPoints() {
        return points;
    }

    public void addSubfolder(PointFolder folder) {
        subfolders.add(folder);
    }

    public boolean isEmpty() {
        return subfolders.isEmpty() && points.isEmpty();
    }

    public PointFolder getSubfolder(String name) {
        return subfolders.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
    }

    public DataPointSummary getPointByName(String name) {
        return points.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    PointFolder copyFoldersOnly() {
        PointFolder copy = new PointFolder(id, name);
        subfolders.forEach(f -> copy.addSubfolder(f.copyFoldersOnly()));
        return copy;
    }

    PointFolder find(int folderId) {
        if (id == folderId)
            return this;
        for (PointFolder folder : subfolders) {
            PointFolder found = folder.find(folderId);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Drops every folder with no points below it; true if this one is then empty. */
    boolean removeEmptyFolders() {
        subfolders.removeIf(PointFolder::removeEmptyFolders);
        return isEmpty();
    }

    /** The path of the folder holding the point, below this folder, or null. */
    String pathOf(int pointId, String path) {
        if (points.stream().anyMatch(p -> p.getId() == pointId))
            return path;
        for (PointFolder folder : subfolders) {
            String found = folder.pathOf(pointId, path + "/" + folder.name);
            if (found != null)
                return found;
        }
        return null;
    }
}
