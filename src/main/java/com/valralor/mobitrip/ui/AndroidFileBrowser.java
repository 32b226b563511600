/*
 * List-based file browser that starts in the SD card directory and shows the current directory's
 * subdirectories and the files whose extension is in the configured mapping. Tapping a row calls
 * browseTo with the File stored as that row's tag. A directory opens, the current directory itself
 * (shown first as "..") goes up one level, and a mapped file is passed to the choose action. fill
 * rebuilds the shared dirs list that the adapter reads, and the location-change action runs
 * whenever currentDirectory ends up different.
 */
package com.valralor.mobitrip.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidFileBrowser extends ListView {

  /**
   * Ties an extension to the icon and sort order its files get; FileComparator sorts by this order
   * in ascending order.
   */
  public static class ExtensionToIconMapping {
    private String fileExtension;
    private Drawable icon;
    private int order;

    /**
     * 
     * @param fileExtension
     *          extension of the file
     */
    public ExtensionToIconMapping(String fileExtension, Drawable icon, int order) {
      super();
      this.fileExtension = fileExtension;
      this.icon = icon;
      this.order = order;
    }

    public String getFileExtension() {
      return fileExtension;
    }

    public Drawable getIcon() {
      return icon;
    }

    public int getOrder() {
      return order;
    }

  }

  public interface OnFileChooseListener {
    public void fileChoosed(File file);
  }

  private File currentDirectory;
  private ActionSingle<File> onFileChooseAction;
  private ActionSingle<File> onLocationChangeAction;
  private FileListAdapter fileListAdapter;
  private List<File> dirs;
  private final int FONT_SIZE = 25;
  private final String PARENT_STRING = "..";
  private Map<String, ExtensionToIconMapping> extensionMap;
  private Comparator<File> fileComparator;

  public AndroidFileBrowser(Context context, ActionSingle<File> onFileChooseAction,
      ActionSingle<File> onLocationChangeAction, ExtensionToIconMapping... filesExtension) {
    super(context);
    dirs = new ArrayList<File>();
    this.onFileChooseAction = onFileChooseAction;
    this.onLocationChangeAction = onLocationChangeAction;
    fileComparator = new FileComparator();
    extensionMap = new HashMap<String, AndroidFileBrowser.ExtensionToIconMapping>();
    // Keyed by extension, so a later mapping with the same extension replaces an earlier one.
    for (ExtensionToIconMapping conf : filesExtension) {
      extensionMap.put(conf.getFileExtension(), conf);
    }
    init();
  }

  public AndroidFileBrowser(Context context, ActionSingle<File> onFileChooseAction,
      ActionSingle<File> onLocationChangeAction) {
    // With no mappings every file is filtered out, so only directories are listed.
    this(context, onFileChooseAction, onLocationChangeAction, new ExtensionToIconMapping[0]);
  }

  private void init() {
    fileListAdapter = new FileListAdapter();
    setAdapter(fileListAdapter);
    browseTo(new File(DirUtils.SDCARD_DIR));
    setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
        browseTo((File) view.getTag());
      }
    });
  }

  public void setDirLocation(File file) {
    if (file == null || !file.isDirectory()) {
      return;
    }
    browseTo(file);
  }

  private void browseTo(File file) {
    // Kept so that a directory change can be detected after the branches below.
    File legacyDir = currentDirectory;
    // The first row is the current directory itself, so tapping it means going up. At the root,
    // which has no parent, the listing is only refreshed.
    if ((file.equals(currentDirectory))) {
      if (file.getParent() != null) {
        currentDirectory = file.getParentFile();
      }
      fill(currentDirectory);
    } else if (file.isDirectory()) {
      currentDirectory = file;
      fill(file);
    } else {
      if (onFileChooseAction != null) {
        final String fileExtension = AppUtils.getFileExtension(file.getName());
        if (fileExtension != null && extensionMap.containsKey(fileExtension)) {
          onFileChooseAction.doIt(file);
        }
      }
    }
    // This fires only when the directory actually changed, so picking a file or refreshing the
    // root sends no notification.
    if (!Objects.eq(legacyDir, currentDirectory) && onLocationChangeAction != null) {
      onLocationChangeAction.doIt(currentDirectory);
    }

  }

  public void refresh() {
    fill(currentDirectory);
  }

  private void fill(File dir) {
    dirs.clear();
    if (dir != null) {
      // Every non-root directory gets itself as the first entry, which the adapter renders as
      // "..".
      if (dir.getParent() != null) {
        dirs.add(dir);
      }
      // listFiles returns null for an unreadable directory, in which case only the up entry is
      // listed.
      File[] files = dir.listFiles(new LocalFileFilter());
      if (files != null) {
        Arrays.sort(files, fileComparator);
        for (File currentFile : files) {
          dirs.add(currentFile);
        }
      }
      fileListAdapter.notifyDataSetChanged();
    }

  }

  private class LocalFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
      if (file.isDirectory()) {
        return true;
      }
      final String fileExtension = AppUtils.getFileExtension(file.getName());

      return fileExtension != null && extensionMap.containsKey(fileExtension);
    }

  }

  private class FileListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return dirs.size();
    }

    @Override
    public Object getItem(int position) {
      return dirs.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      File file = (File) getItem(position);
      final String fileExtension = AppUtils.getFileExtension(file.getName());
      ExtensionToIconMapping conf = null;
      if (fileExtension != null) {
        conf = extensionMap.get(fileExtension);
      }
      Drawable icon = null;
      if (conf != null) {
        icon = conf.getIcon();
      }
      String desc = null;
      // Entries whose name has no mapped extension, usually directories, get no icon and no
      // description.
      if (conf != null) {
        desc = AppUtils.getFullTimeString(file.lastModified());
      }
      String title;
      if (currentDirectory.equals(file)) {
        title = PARENT_STRING;
      } else {
        title = (file.getName());
      }
      UIActionView confView;
      if (convertView == null) {
        confView = UiUtils.getConfigurationActionView(icon, title, desc, null, getContext());
        confView.setFocusable(false);
      } else {
        confView = (UIActionView) convertView;
        confView.setDesc(desc);
        confView.setTitle(title);
        confView.setIcon(icon);

      }
      // The item click listener reads this tag back to navigate.
      confView.setTag(file);
      return confView;
    }
  }

  private class FileComparator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
      String lhsExtension = AppUtils.getFileExtension(lhs.getName());
      String rhsExtension = AppUtils.getFileExtension(rhs.getName());
      Integer nullCompare;
      // A non-null result from AppUtils.nullCompare decides the order outright; otherwise the
      // comparison moves on to the mappings.
      nullCompare = AppUtils.nullCompare(lhs, rhs);
      if (nullCompare != null) {
        return nullCompare;
      }
      ExtensionToIconMapping lhsExt = extensionMap.get(lhsExtension);
      ExtensionToIconMapping rhsExt = extensionMap.get(rhsExtension);
      // Directories and unmapped names have no mapping, so this step separates them from mapped
      // files.
      nullCompare = AppUtils.nullCompare(lhsExt, rhsExt);
      if (nullCompare != null) {
        return nullCompare;
      }
      // The lower order sorts first; for example, orders 1 and 3 give -2. Equal orders fall back
      // to case-sensitive name comparison.
      if (lhsExt.getOrder() != rhsExt.getOrder()) {
        return lhsExt.getOrder() - rhsExt.getOrder();
      } else {
        return lhs.getName().compareTo(rhs.getName());
      }
    }

  }

  public File getCurrentDirectory() {
    return currentDirectory;
  }

}
