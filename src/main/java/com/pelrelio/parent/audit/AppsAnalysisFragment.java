/*
 * Builds a pie chart and a bar chart of the ten domains that occur most often in the selected
 * phone's filter history. onCreateView loads the stored entries, keeps those with a filter type
 * above zero, cuts each URL down to a domain, counts each domain, drops repeated records, sorts by
 * count with the highest first, and fills the labels and values fields. setupBarChart then reads
 * those same two fields, so it depends on onCreateView having filled them first. A back-stack
 * listener is registered in onCreate and removed in onDestroy; it finishes the host activity once
 * the back stack is empty. Any exception while building the charts is caught, which leaves them
 * partly or wholly unset.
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

public class AppsAnalysisFragment
		extends Fragment
{
	
	private PieChart pieChart;
	private TextView titleView;
	/**
	 * labels and values run in parallel: labels.get(i) names slice and bar i, and values.get(i) is
	 * its count. Both hold at most ten items, sorted by count with the highest first.
	 */
	private ArrayList<String> labels;
	private ArrayList<Integer> values;
	private ArrayList<DataFilterHistory> filterHistories;
	private ArrayList<DatoAnalisis> registros;
	private int totalValue = 0;
	private BarChart barChart;
	private androidx.fragment.app.FragmentManager.OnBackStackChangedListener backStackListener;
	
	/**
	 * Reads labels and values built in onCreateView, so it must run after them. If either is missing, the
	 * exception is swallowed and the bar chart stays empty.
	 */
	public void setupBarChart()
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
			ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
			// Each bar takes its list index as its x position, which is how BarData pairs bar i
			// with labels.get(i) in this label-indexed chart API.
			for (int i = 0; i < values.size(); i++)
			{
				float p = values.get(i).intValue();
				yValues.add(new BarEntry(p, i));
			}
			
			// There are ten colours for at most ten bars, and the data set picks colours by entry
			// index, so bar i gets colour i.
			ArrayList<Integer> barColorsArray = new ArrayList<Integer>();
			barColorsArray.add(getResources().getColor(R.color.red_600));
			barColorsArray.add(getResources().getColor(R.color.blue_800));
			barColorsArray.add(getResources().getColor(R.color.green_800));
			barColorsArray.add(getResources().getColor(R.color.yellow_500));
			barColorsArray.add(getResources().getColor(R.color.purple_500));
			barColorsArray.add(getResources().getColor(R.color.teal_500));
			barColorsArray.add(getResources().getColor(R.color.pink_500));
			barColorsArray.add(getResources().getColor(R.color.orange_500));
			barColorsArray.add(getResources().getColor(R.color.green_400));
			barColorsArray.add(getResources().getColor(R.color.cyan_500));
			BarDataSet barDataSet = new BarDataSet(yValues, "");
			barDataSet.setColors(barColorsArray);
			BarData data = new BarData(labels, barDataSet);
			barChart.setValueTextColor(getResources().getColor(R.color.white));
			barChart.setValueTextSize(12f);
			barChart.setData(data);
			barChart.invalidate();
			barChart.setDescription("");
			barChart.setDrawLegend(false);
			
		} catch (Exception e)
		{
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Finishes the host activity once the fragment manager's back stack has been popped to
		// empty, so leaving the last stacked fragment also closes the screen.
		backStackListener = new androidx.fragment.app.FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				if (getFragmentManager().getBackStackEntryCount() != 0) return;
				if (getFragmentManager().getBackStackEntryCount() == 0) getActivity().finish();
			}
		};
		getFragmentManager().addOnBackStackChangedListener(backStackListener);
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters the listener added in onCreate, so the fragment manager stops calling into
		// this fragment after it is destroyed.
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is returned even when the chart setup below throws, so the screen
		// still appears with whatever was set up before the failure.
		View view = inflater.inflate(R.layout.activity_analisis_apps, container, false);
		
		try
		{
			pieChart = (PieChart) view.findViewById(R.id.pieChart);
			titleView = (TextView) view.findViewById(R.id.txtTitulo);
			barChart = (BarChart) view.findViewById(R.id.barChart);
			titleView.setText(R.string.monit3);
			pieChart.setHoleRadius(40f);
			pieChart.setDrawYValues(true);
			pieChart.setDrawXValues(true);
			pieChart.setRotationEnabled(true);
			pieChart.animateXY(1500, 1500);
			pieChart.setUsePercentValues(false);
			// Entries come from the store for the currently selected phone. Their order only
			// decides which of several equally counted domains comes first, because the later sort
			// is stable.
			FilterHistoryStore filterStore = new FilterHistoryStore(getContext(), PhoneList.SELECTED);
			filterHistories = filterStore.getEntriesSorted();
			registros = new ArrayList<DatoAnalisis>();
			ArrayList<String> dominios = new ArrayList<String>();
			for (int i = 0; i < filterHistories.size(); i++)
			{
				// Entries with a filter type of zero or below are skipped and add to no domain's
				// count.
				if (filterHistories.get(i).getTipoFiltro() > 0)
				{
					// Reduce the URL to its domain without scheme, "www." or path
					String urlConstruida = filterHistories.get(i).getUrl().replace("http://", "").replace("https://", "").replace("www.", "");
					for (int j = 0; j < urlConstruida.length(); j++)
					{
						if (urlConstruida.charAt(j) == '/')
						{
							urlConstruida = urlConstruida.substring(0, j);
						}
					}
					// The dot count decides whether a leading label is stripped below;
					// m.example.com has two dots.
					int numpuntos = 0;
					for (int j = 0; j < urlConstruida.length(); j++)
					{
						if (urlConstruida.charAt(j) == '.')
						{
							numpuntos++;
						}
					}
					// Drop the first subdomain label when there is more than one dot
					if (numpuntos > 1)
					{
						// Removes everything up to and including the first dot, only once.
						// m.example.com becomes example.com, while example.com, with one dot, is
						// left as it is. A name with more dots keeps the rest, so a.b.example.com
						// becomes b.example.com.
						for (int j = 0; j < urlConstruida.length(); j++)
						{
							if (urlConstruida.charAt(j) == '.')
							{
								urlConstruida = urlConstruida.substring(j + 1);
								break;
							}
						}
					}
					dominios.add(urlConstruida);
				}
			}
			// Makes one record per occurrence, each carrying its domain's full count, so a domain
			// seen three times gives three (label, 3) records.
			for (String dominio : dominios)
			{
				registros.add(new DatoAnalisis(dominio, Collections.frequency(dominios, dominio)));
			}
			List<DatoAnalisis> registrosSinDuplicados = new ArrayList<DatoAnalisis>();
			// Keeps the first record of each group that DatoAnalisis.equals treats as equal, in
			// first-seen order.
			for (DatoAnalisis h : registros)
			{
				if (!registrosSinDuplicados.contains(h))
				{
					registrosSinDuplicados.add(h);
				}
			}
			
			labels = new ArrayList<String>();
			// Sorts by count with the highest first. Collections.sort is stable, so domains with
			// equal counts keep their first-seen order from the history.
			Collections.sort(registrosSinDuplicados, new Comparator<DatoAnalisis>()
			{
				@Override
				public int compare(DatoAnalisis o1, DatoAnalisis o2)
				{
					if (o1.getCount() < o2.getCount())
					{
						return 1;
					}
					else if (o1.getCount() > o2.getCount())
					{
						return -1;
					}
					else
					{
						return 0;
					}
				}
			});
			// Only the first ten sorted records become labels, which matches the ten colours
			// defined below.
			for (int i = 0; i < registrosSinDuplicados.size(); i++)
			{
				if (i < 10)
				{
					labels.add(registrosSinDuplicados.get(i).getLabel());
				}
			}
			
			values = new ArrayList<Integer>();
			// Counts are read from the same first ten records in the same order, which keeps
			// values aligned index by index with labels.
			for (int i = 0; i < registrosSinDuplicados.size(); i++)
			{
				if (i < 10)
				{
					values.add(registrosSinDuplicados.get(i).getCount());
				}
			}
			// Adds up only the displayed counts; records past the tenth are not included.
			for (int i = 0; i < values.size(); i++)
			{
				totalValue = totalValue + values.get(i).intValue();
			}
			ArrayList<Entry> yValues = new ArrayList<Entry>();
			// Each pie entry uses its list index as its x index, pairing entry i with
			// labels.get(i).
			for (int i = 0; i < values.size(); i++)
			{
				int s = values.get(i).intValue();
				yValues.add(new Entry(s, i));
			}
			
			ArrayList<Integer> colorsArray = new ArrayList<Integer>();
			colorsArray.add(getResources().getColor(R.color.red_600));
			colorsArray.add(getResources().getColor(R.color.blue_800));
			colorsArray.add(getResources().getColor(R.color.green_800));
			colorsArray.add(getResources().getColor(R.color.yellow_500));
			colorsArray.add(getResources().getColor(R.color.purple_500));
			colorsArray.add(getResources().getColor(R.color.teal_500));
			colorsArray.add(getResources().getColor(R.color.pink_500));
			colorsArray.add(getResources().getColor(R.color.orange_500));
			colorsArray.add(getResources().getColor(R.color.green_400));
			colorsArray.add(getResources().getColor(R.color.cyan_500));
			PieDataSet pieDataSet = new PieDataSet(yValues, "");
			pieDataSet.setSliceSpace(3f);
			pieDataSet.setColors(colorsArray);
			// With no qualifying history entries, labels and values are empty and the pie receives
			// an empty data set.
			PieData pieData = new PieData(labels, pieDataSet);
			pieChart.setData(pieData);
			// Passing null clears any highlighted slice.
			pieChart.highlightValues(null);
			pieChart.invalidate();
			pieChart.setDescription("");
			pieChart.setDrawLegend(true);
			
			
			// Called last because setupBarChart reads labels and values, which are filled above.
			// If an earlier step throws, this call is skipped and the bar chart gets no data.
			setupBarChart();
			
		} catch (Exception e)
		{
		
		}
		
		return view;
	}
}
