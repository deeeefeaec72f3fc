/*
 * Adapter that turns the feedback screen's Station list into rows. Each row is inflated once and a
 * FeedbackStationsListItemHolder is stored in its tag; recycled rows reuse that holder, which
 * setup refills for the current position.
 */
package com.quanetra.ViewHelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.feedback.FeedbackFragment;
import com.quanetra.feedback.FeedbackStationsListItemHolder;
import com.quanetra.models.Station;

import java.util.ArrayList;

public class FeedbackStationsListAdapter extends ArrayAdapter<Station>
{

  private Context context;
  private ArrayList<Station> stations;

  public FeedbackStationsListAdapter(FeedbackFragment feedbackFragment, ArrayList<Station> stations)
  {
    // getView inflates its own layout, so rows are not built from the layout resource passed here.
    super(feedbackFragment.getActivity(), R.layout.station_list_item, stations);
    context = feedbackFragment.getActivity();
    this.stations = stations;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent)
  {
    FeedbackStationsListItemHolder holder;
    // The fragment's activity must be a Home, or this cast throws ClassCastException.
    Home homeContext = ((Home)context);

    if(row == null)
    {
      LayoutInflater inflater = homeContext.getLayoutInflater();
      row = inflater.inflate(R.layout.feedback_station_list_item, parent, false);
      holder = new FeedbackStationsListItemHolder(row);
      row.setTag(holder);
    }
    else
    {
      // Recycled rows were all created by the branch above, so their tag holds a holder of this
      // type.
      holder = (FeedbackStationsListItemHolder) row.getTag();
    }

    holder.setup(homeContext, stations.get(position));
    return (row);
  }
}
