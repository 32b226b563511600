/*
 * List of tags in which each row shows the tag's icon from IconsManager and its title, and tapping
 * a row passes that tag to the click action given at construction. update replaces the backing
 * list with a copy of the given set's contents and tells the inner adapter to redraw. Row order
 * follows the set's iteration order.
 */
package com.valralor.mobitrip.tags;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TagListView extends ListView {

  private BaseAdapter adapter;

  private List<InformationTag> tags;

  private Context context;

  private ActionSingle<InformationTag> onClickAction;

  private IconsManager placeTypesManager;

  public TagListView(ActionSingle<InformationTag> onClickAction, Context context) {
    super(context);
    this.context = context;
    this.onClickAction = onClickAction;
    tags = new ArrayList<InformationTag>();
    placeTypesManager = IconsManager.getInstance(context);
    adapter = new TagAdapter();
    setAdapter(adapter);
    setScrollContainer(false);
  }

  public void update(Set<InformationTag> tags) {
    this.tags.clear();
    this.tags.addAll(tags);
    adapter.notifyDataSetChanged();
  }

  private class TagAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return tags.size();
    }

    @Override
    public Object getItem(int position) {
      return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final InformationTag tag = tags.get(position);
      String title;
      // An empty title falls back to a fixed placeholder text.
      if (tag.getTitle().length() > 0) {
        title = tag.getTitle();
      } else {
        title = " cos napis";
      }
      // A fresh action is built for each row so that it captures this position's tag; recycled
      // rows receive it through setAction.
      Action action = new Action() {

        @Override
        public void doIt() {
          if (onClickAction != null) {
            onClickAction.doIt(tag);
          }
        }
      };
      UIActionView view;
      if (convertView == null) {
        view = UiUtils.getConfigurationActionView(placeTypesManager.getTagDrawable(tag.getId()),
            title, null, action, context);
      } else {
        // Recycled rows can be cast to UIActionView because every row this adapter creates is one.
        view = (UIActionView) convertView;
        view.setIcon(placeTypesManager.getTagDrawable(tag.getId()));
        view.setTitle(title);
        view.setAction(action);
      }
      return view;
    }

  }
}
