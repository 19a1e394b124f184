/*
 * Builds two charts of the sites visited most often in the stored history of the phone in
 * PhoneList.SELECTED. onCreateView reads that history from FilterHistoryStore and reduces each URL
 * to a host name. It counts how often each host appears, keeps the ten highest counts, and fills
 * the labels and counts fields. It then draws the pie chart and calls drawBarChart, which reads
 * those same two fields, so drawBarChart must run only after they are filled. A back-stack
 * listener finishes the activity once the back stack is empty.
 */
package com.pelrelio.parent.audit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.blabloo.R;
import com.pelrelio.sync.PhoneList;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUsageChartFragment extends Fragment
{
    private PieChart pieChart;
    private BarChart barChart;
    /**
     * Host names of the top sites, at most ten, in descending order of count; counts at the same
     * index holds the matching visit count.
     */
    private ArrayList<String> labels;
    private ArrayList<Integer> counts;
    private ArrayList<DatoAnalisis> analysisData;
    private ArrayList<DataFilterHistory> history;
    private TextView titleText;
    /**
     * Sum of the ten shown counts, added up in onCreateView.
     */
    private int totalCount = 0;
    /**
     * Kept in a field so onDestroy can remove the same listener that onCreate added.
     */
    private androidx.fragment.app.FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Draws counts and labels as bars, one per host, at x index i, in the same order as the pie
     * slices.
     */
    public void drawBarChart()
    {
        try
        {
            barChart.animateXY(1500, 1500);
            barChart.set3DEnabled(true);
            barChart.setDrawGridBackground(false);
            barChart.setDrawMarkerViews(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(false);
            barChart.setDrawVerticalGrid(false);
            barChart.setDrawXLabels(false);
            barChart.setDrawMarkerViews(true);
            // Data for the chart
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            // turn your data into Entry objects
            for (int i = 0; i < counts.size(); i++)
            {
                // Entries are built in the order of counts, so the bar at index i matches
                // labels.get(i) when BarData pairs them up.
                float val = counts.get(i);
                entries.add(new BarEntry(val, i));
            }
            // Create colors
            ArrayList<Integer> colors = new ArrayList<Integer>();
            // There are ten colors for at most ten bars, so each bar gets its own color in the
            // same order as the pie slices.
            colors.add(getResources().getColor(R.color.red_600));
            colors.add(getResources().getColor(R.color.blue_800));
            colors.add(getResources().getColor(R.color.green_800));
            colors.add(getResources().getColor(R.color.yellow_500));
            colors.add(getResources().getColor(R.color.purple_500));
            colors.add(getResources().getColor(R.color.teal_500));
            colors.add(getResources().getColor(R.color.pink_500));
            colors.add(getResources().getColor(R.color.orange_500));
            colors.add(getResources().getColor(R.color.green_400));
            colors.add(getResources().getColor(R.color.cyan_500));
            // create a dataset and give it a type
            BarDataSet barDataSet = new BarDataSet(entries, "");
            barDataSet.setColors(colors);
            BarData data = new BarData(labels, barDataSet);
            // Data text color
            barChart.setValueTextColor(getResources().getColor(R.color.white));
            barChart.setValueTextSize(12f);
            // feed it with data
            barChart.setData(data);
            barChart.invalidate();
            barChart.setDescription("");
            barChart.setDrawLegend(false);
        }
        catch (Exception e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        backStackListener = new androidx.fragment.app.FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                // Nothing is done while entries remain; once the count drops to zero the host
                // activity is closed.
                if (getFragmentManager().getBackStackEntryCount() != 0)
                {
                } else if (getFragmentManager().getBackStackEntryCount() == 0)
                {
                    getActivity().finish();
                }
            }
        };
        // Registered on the fragment manager and removed in onDestroy, so a destroyed fragment
        // does not keep finishing the activity.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy()
    {
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Draw the chart view
        View vw = inflater.inflate(R.layout.activity_analisis_apps, container, false);
        try
        {
            // Any exception in the steps below is caught at the end, and the inflated view is
            // returned with whatever was set up before it.
            pieChart = vw.findViewById(R.id.pieChart);
            titleText = vw.findViewById(R.id.txtTitulo);
            barChart = vw.findViewById(R.id.barChart);
            titleText.setText(R.string.monit1);
            pieChart.setHoleRadius(40f);
            pieChart.setDrawYValues(true);
            pieChart.setDrawXValues(true);
            pieChart.setRotationEnabled(true);
            pieChart.animateXY(1500, 1500);
            pieChart.setUsePercentValues(false);
            // Read the stored browsing history
            FilterHistoryStore store = new FilterHistoryStore(getContext(), PhoneList.SELECTED);
            // Create list to be used in the chart, filtering only by hostname
            history = store.getEntriesSorted();
            analysisData = new ArrayList<DatoAnalisis>();
            ArrayList<String> domains = new ArrayList<String>();
            for (int i = 0; i < history.size(); i++)
            {
                String domain = history.get(i).getUrl();
                domain = domain.replace("http://", "");
                domain = domain.replace("https://", "");
                domain = domain.replace("www.", "");
                // Once the string is cut at a '/', its length equals j, so the loop stops and only
                // the first '/' counts.
                for (int j = 0; j < domain.length(); j++)
                {
                    if (domain.charAt(j) == '/')
                    {
                        domain = domain.substring(0, j);
                    }
                }
                int counter = 0;
                for (int j = 0; j < domain.length(); j++)
                {
                    if (domain.charAt(j) == '.')
                    {
                        counter += 1;
                    }
                }
                // A host with one dot, such as "example.com", is kept as it is.
                if ((counter > 1))
                {
                    for (int j = 0; j < domain.length(); j++)
                    {
                        if (domain.charAt(j) == '.')
                        {
                            domain = domain.substring(j + 1);
                            break;
                        }
                    }
                }
                domains.add(domain);
            }
            // Every occurrence gets its own record carrying the total frequency, so equal hosts
            // produce equal records. For domains ["a.com", "b.com", "a.com"] this gives (a.com,2),
            // (b.com,1), (a.com,2).
            for (String domain : domains)
            {
                analysisData.add(new DatoAnalisis(domain, Collections.frequency(domains, domain)));
            }
            List<DatoAnalisis> withoutDupes = new ArrayList<>();
            for (DatoAnalisis datoAna : analysisData)
            {
                // Duplicate detection relies on DatoAnalisis.equals, and the first record of each
                // host is the one kept.
                if (!withoutDupes.contains(datoAna))
                {
                    withoutDupes.add(datoAna);
                }
            }
            // Create labels
            labels = new ArrayList<String>();
            // Sort my array list
            Collections.sort(withoutDupes, new Comparator<DatoAnalisis>()
            {
                @Override
                public int compare(DatoAnalisis lhs, DatoAnalisis rhs)
                {
                    // Descending by count, so the most visited hosts come first and are the ones
                    // the ten-item cutoff below keeps.
                    return rhs.getCount() - lhs.getCount();
                }
            });
            // Only the first ten sorted records become labels. For example, with 14 distinct
            // hosts, the 4 least frequent are left out of both charts.
            for (int i = 0; i < withoutDupes.size(); i++)
            {
                if (i < 10)
                {
                    labels.add(withoutDupes.get(i).getLabel());
                }
            }
            // ------------------------
            // -- To get the values ---
            // ------------------------
            counts = new ArrayList<Integer>();
            // Uses the same ten-item limit as the labels loop, so counts and labels stay the same
            // length and aligned by index.
            for (int i = 0; i < withoutDupes.size(); i++)
            {
                if (i < 10)
                {
                    counts.add(withoutDupes.get(i).getCount());
                }
            }
            // Obtain total browsing
            for (int i = 0; i < counts.size(); i++)
            {
                totalCount += counts.get(i);
            }
            // turn your data into Entry objects
            ArrayList<Entry> entries = new ArrayList<Entry>();
            for (int i = 0; i < counts.size(); i++)
            {
                int val = counts.get(i);
                // With this chart API, the second argument is the x index, which ties the slice to
                // labels.get(i) in PieData.
                entries.add(new Entry(val, i));
            }
            // Create colors
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(getResources().getColor(R.color.red_600));
            colors.add(getResources().getColor(R.color.blue_800));
            colors.add(getResources().getColor(R.color.green_800));
            colors.add(getResources().getColor(R.color.yellow_500));
            colors.add(getResources().getColor(R.color.purple_500));
            colors.add(getResources().getColor(R.color.teal_500));
            colors.add(getResources().getColor(R.color.pink_500));
            colors.add(getResources().getColor(R.color.orange_500));
            colors.add(getResources().getColor(R.color.green_400));
            colors.add(getResources().getColor(R.color.cyan_500));
            // create a dataset and give it a type
            PieDataSet pieDataSet = new PieDataSet(entries, "");
            pieDataSet.setSliceSpace(3f);
            // add many colors
            pieDataSet.setColors(colors);
            // Get all the labels and values
            PieData pieData = new PieData(labels, pieDataSet);
            // set data
            pieChart.setData(pieData);
            // Clears any earlier highlighted slice before the new data is drawn.
            pieChart.highlightValues(null);
            pieChart.invalidate();
            // Texto
            pieChart.setDescription("");
            pieChart.setDrawLegend(true);
            // Bar Chart
            drawBarChart();
        }
        catch (Exception e) {}
        return vw;
    }
}
