package zenvirix.wui;

import java.awt.Paint;
import java.util.logging.Logger;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.ChartTypeProperties;
import org.jCharts.types.ChartType;

/**
 * frontend helper class to simplify minimal jChats usage
 */
public final class JChartsHelper {
    private static Logger log = Logger.getLogger(JChartsHelper.class.getName());

    /**
     * make a double matrix
     * 
     * @return a double matrix
     */
    public static double[][] doubleMatrix(int total_days, int total_mons) {
        // First argument is the row count, second the column count, and all cells start at 0.0.
        // For example doubleMatrix(31, 12) gives 31 rows of 12 values.
        double[][] data = new double[total_days][total_mons];

        return data;
    }

    /**
     * make a chart
     * @param chart_desc
     * @param h_desc
     * @param v_desc
     * @param xlabels
     * @param paintcolors
     * @param data
     * @param chartType
     * @param ctp
     * @param W
     * @param H
     * @return jchart object
     */
    public static AxisChart makeAxisChart(String chart_desc, String h_desc,
            String v_desc, String[] xlabels, Paint[] paintcolors, double[][] data,
            ChartType chartType, ChartTypeProperties ctp, int W, int H) throws Exception {
      
        // DataSeries takes the chart title last, unlike the order of this method's parameters.
        DataSeries axisDataSeries = new DataSeries(xlabels, h_desc, v_desc, chart_desc);

        // Passing null means the data set carries no legend labels, which fits the chart being
        // built without a legend.
        AxisChartDataSet iAxisPlotDataSet = new AxisChartDataSet(data, null, paintcolors, chartType, ctp);

        axisDataSeries.addIAxisPlotDataSet(iAxisPlotDataSet);
        ChartProperties chartProperties = new ChartProperties();
        AxisProperties axisProperties = new AxisProperties();

        // no legend
        AxisChart axisChart = new AxisChart(axisDataSeries, chartProperties, axisProperties, null, W, H);
        
        return axisChart;
    }

}
