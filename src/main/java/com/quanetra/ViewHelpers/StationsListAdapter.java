/*
 * Adapter for the station finder list, which mixes two kinds of rows. Station rows are filled
 * through StationFinderListItemHolder. The single row at the fragment's
 * TECHRON_PROMOTION_ROW_POSITION shows a promotion, and its holder only wires a tap that logs an
 * event and opens TechronPromotionDialogHelper. Declaring two view types makes the list recycle
 * each row only into a row of the same kind, which is why the tag casts in getView hold.
 */
package com.quanetra.ViewHelpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.StationFinder.StationFinderFragment;
import com.quanetra.StationFinder.StationFinderListItemHolder;
import com.quanetra.models.Station;

import java.util.ArrayList;

public class StationsListAdapter extends ArrayAdapter<Station>
{
  /**
   * Must equal the number of distinct values returned by getItemViewType (0 and 1), and each type
   * must be below this count.
   */
  private final int VIEW_TYPES = 2;
  private final int TYPE_STATION = 0;
  private final int TYPE_PROMOTION = 1;

  private Context context;
  private ArrayList<Station> stations;
  private StationFinderFragment stationFinderFragment;

  public StationsListAdapter(StationFinderFragment stationFinderFragment, ArrayList<Station> stations)
  {
    super(stationFinderFragment.getActivity(), R.layout.station_list_item, stations);
    context = stationFinderFragment.getActivity();
    this.stationFinderFragment = stationFinderFragment;
    this.stations = stations;
  }

  @Override
  public int getItemViewType(int position) {
    // At this index the promotion row takes the place of the station at the same index, which is
    // never drawn.
    if (position == StationFinderFragment.TECHRON_PROMOTION_ROW_POSITION)
    {
      return TYPE_PROMOTION;
    }
    
    return TYPE_STATION;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent)
  {
    if (getItemViewType(position) == TYPE_STATION)
    {
      StationFinderListItemHolder holder;
      Home homeContext = ((Home) context);

      if (row == null)
      {
        LayoutInflater inflater = homeContext.getLayoutInflater();
        row = inflater.inflate(R.layout.station_list_item, parent, false);
        holder = new StationFinderListItemHolder(row, stationFinderFragment);
        row.setTag(holder);
      } else
      {
        holder = (StationFinderListItemHolder) row.getTag();
      }

      // Runs for new and recycled rows alike, so a reused row always shows the current station. It
      // also passes the row's position and the fragment's primary position.
      holder.setup(homeContext, stationFinderFragment, stations.get(position), position, stationFinderFragment.getPrimaryPosition());
    } else {
      if (row == null) {
        // The promotion content is fixed and its click is set in the holder's constructor, so a
        // recycled promotion row needs no rebinding.
        row = ((Activity) context).getLayoutInflater().inflate(R.layout.techron_promotion_row, parent, false);
        PromotionListItemHolder holder = new PromotionListItemHolder(row);
        row.setTag(holder);
      } else {
        PromotionListItemHolder holder = (PromotionListItemHolder) row.getTag();
      }
    }
    return row;
  }

  @Override
  public int getViewTypeCount() {
    return VIEW_TYPES;
  }

  class PromotionListItemHolder
  {
    public PromotionListItemHolder(View base)
    {
      // Set once on the whole row, so the tap handler lasts as long as the row does.
      base.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          stationFinderFragment.getHome().logEasyEvent("station finder", "Techron Module tapped", null, null);
          TechronPromotionDialogHelper.show(context);
        }
      });
    }
   
  }
 
}
