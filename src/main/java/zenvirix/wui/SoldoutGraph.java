/*
 * Extends the Soldout report with a bar chart. After the parent fills the context, makeGraph draws
 * one bar per time slot showing that slot's net amount, encodes the chart as a PNG and stores the
 * bytes under "graphPngStream".
 */
package zenvirix.wui;

import zenvirix.util.I18n;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.encoders.PNGEncoder;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.ClusteredBarChartProperties;
import org.jCharts.test.TestDataGenerator;
import org.jCharts.types.ChartType;

public class SoldoutGraph extends Soldout {
	/**
	 * Uses Soldout's logger name, so both classes log under one logger.
	 */
	private static Logger log = Logger.getLogger(Soldout.class.getName());

	public SoldoutGraph() {
	}

	@Override
	public void compose(HashMap context, String uri, String method, Properties headers, Properties prms)
	  throws Exception {
		super.compose(context, uri, method, headers,prms);
		makeGraph(context);
	}
	
	private void makeGraph(HashMap context) throws Exception {
		// The parent throws when there are no rows, so timeList is present whenever this runs.
		ArrayList al = (ArrayList)context.get("timeList");
		String[] seriesNames = {I18n.s("sold")};
		String[] xAxisLabels = new String[al.size()];
		double[][] data = new double[1][al.size()];
		int i=0;
		for (HashMap m: (ArrayList<HashMap>)al) {
			Date startDate = (Date) m.get("startDate");
			xAxisLabels[i] = VmHelper.nowaday(startDate);
			log.fine("startDate="+startDate);
			Soldout.Subtot s = (Soldout.Subtot)m.get("breakSubtot");
			log.finer(""+s.getRealPrice());
			//100 rappen
			data[0][i] = s.getRealPrice()/100.0;
			i++;
		}
	    DataSeries dataSeries = new DataSeries(xAxisLabels, null, I18n.s("sold"), VmHelper.partyName()+" - "+VmHelper.registrationName(""));
	    // The bar colours come from TestDataGenerator's random paints, so they can differ between
	    // calls.
	    dataSeries.addIAxisPlotDataSet( new AxisChartDataSet( data, seriesNames, TestDataGenerator.getRandomPaints(seriesNames.length), ChartType.BAR_CLUSTERED, new ClusteredBarChartProperties() ) );
	    AxisProperties ap = new AxisProperties();
	    ap.setXAxisLabelsAreVertical(true);
	    // The chart is 1000 by 600 pixels, with vertical x-axis labels set just above.
	    AxisChart barChart = new AxisChart( dataSeries, new ChartProperties(), ap, null, 1000, 600);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		log.fine("make png");
	    PNGEncoder.encode(barChart, baos);
	    context.put("graphPngStream", baos);
	}
}
