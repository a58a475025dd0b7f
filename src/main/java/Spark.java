/*
 * Reads weighted directed edges from a CSV file, grows them into simple paths by chaining edges,
 * and prints the start vertex with the highest summed path score. Each entry is keyed by (start,
 * end) and holds its vertex list and score. The original edges are broadcast so that each pass can
 * extend every known path by one edge, and passes repeat until the distinct path count stops
 * growing. Path scores are then multiplied per (start, end), summed per start vertex, and the
 * largest sum wins.
 */
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class Spark {

    /**
     * Loop flag shared by the passes; the driver resets it before each pass and then overwrites it
     * with the count comparison, so the driver's comparison alone decides whether another pass
     * runs.
     */
    static Boolean isContinue = true;

    public static void main(String[] args) {
        SparkConf conf = new SparkConf().setAppName("test").setMaster("local[*]");
        JavaSparkContext sc = new JavaSparkContext(conf);
        JavaRDD<String> textFile = sc.textFile("input/output.csv");

        // Each line needs at least three comma-separated fields, the last a number, or the split
        // or parse throws; "A,B,0.2" becomes ((A,B), ([A,B], 0.2)). distinct drops only fully
        // identical entries, so one edge listed with two weights stays twice.
        JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> L0 = textFile.mapToPair((PairFunction<String, Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>) input -> {
            String line = input;
            String[] arr = line.split(",");
            ArrayList<String> arrEdges = new ArrayList<>();
            arrEdges.add(arr[0]); arrEdges.add(arr[1]);
            return new Tuple2<>(new Tuple2<>(arr[0], arr[1]), new Tuple2<>(arrEdges, Double.parseDouble(arr[2])));
        }).distinct();

        // Every pass extends paths against this fixed list of original edges, not against the
        // paths grown so far.
        Broadcast<List<Tuple2<ArrayList<String>, Double>>> broadcast_L0 = sc.broadcast(L0.values().collect());

        while (isContinue) {
            // The loop repeats only while a pass adds paths that L0 did not hold yet.
            isContinue = false;

            Long before = L0.count();
            System.out.println(); System.out.println("before: " + before.toString()); System.out.println();

            // Each pass maps a path to itself plus its one-edge extensions, so LN always contains
            // L0 and the count never drops; distinct compares lists and scores by value, which
            // merges rebuilt duplicates.
            JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> LN = L0.flatMapToPair((PairFlatMapFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>, Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>) input -> {
                List<Tuple2<ArrayList<String>, Double>> val_L0 = broadcast_L0.value();
                List<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>> listRes = new ArrayList<>();
                Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> li = input;
                if (!listRes.contains(li))
                    listRes.add(li);

                ArrayList<String> arrRoad = li._2._1;
                // extend the path by every edge starting at its last vertex that leads to an unvisited vertex
                for (Tuple2<ArrayList<String>, Double> edge : val_L0) {
                    ArrayList<String> EdgeVertexes = edge._1;
                    // The new edge must start at the path's end vertex and end at a vertex not yet
                    // on the path, so paths never revisit a vertex and the number of passes stays
                    // finite.
                    if ((li._1._2.equals(EdgeVertexes.get(0))) && !li._2._1.contains(EdgeVertexes.get(1)) && (arrRoad.indexOf(EdgeVertexes.get(1)) == -1)  ) {
                        ArrayList<String> arrTMP = new ArrayList<>(arrRoad); arrTMP.add(EdgeVertexes.get(1));
                        // The key becomes (path start, new end), and the score alternates
                        // complements: path [A,B] at 0.2 plus edge (B,C) at 0.3 gives
                        // (1-0.3)*(1-0.2)=0.56; then edge (C,D) at 0.5 gives 0.5*0.44=0.22.
                        Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> rs = new Tuple2<>(new Tuple2<>(arrTMP.get(0),EdgeVertexes.get(1)), new Tuple2<>(arrTMP, (1 - edge._2)*(1 - (li._2._2)) ));
                        listRes.add(rs);
                        isContinue = true;
                        System.out.println(); System.out.println("size: " + listRes.size()); System.out.println();
                    }
                }
                System.out.println(); System.out.println("count: " + listRes.size()); System.out.println();
                return listRes.iterator();
            }).distinct();
            Long after = LN.count(); System.out.println(); System.out.println("before: " + after.toString()); System.out.println();
            // L0 takes LN both for the next pass and for the steps after the loop.
            isContinue = after > before; L0 = LN;
        }
        System.out.println("=====================");
        System.out.println("LN");
        // foreach runs on the workers, so entries print in no fixed order.
        L0.foreach((VoidFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>>) input -> {
            Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> a = input;
            StringBuilder sb = new StringBuilder();
            for (String s : a._2._1) {
                sb.append(s);
                sb.append(" ");
            }
            System.out.println(); System.out.println(a._1.toString() + ":\t" + sb.toString() + " - " + a._2._2.toString()); System.out.println();
        });
        System.out.println("=====================");
        // Paths with the same endpoints merge by multiplying scores, and the merged value carries
        // a null vertex list; 0.2 and 0.5 give 0.1. If the left operand is null or scores zero,
        // the right one is kept unchanged.
        JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> Pij = L0.reduceByKey((Function2<Tuple2<ArrayList<String>, Double>, Tuple2<ArrayList<String>, Double>, Tuple2<ArrayList<String>, Double>>) (pi, pj) -> {
            if ((pi == null) || (pi._2 == null) || (pi._2 == 0))
                return pj;
            return new Tuple2<>(null, pi._2 * pj._2);
        });
        System.out.println("=====================");
        System.out.println("Pij");
        Pij.foreach((VoidFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>>) input -> {
            Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> p = input;
            System.out.println(); System.out.println(p._1.toString() + ":\t" + p._2.toString()); System.out.println();
        });
        System.out.println("=====================");
        JavaPairRDD<String,Double> Pi = Pij.mapToPair((PairFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>>, String, Double>) input -> {
            Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, Double>> pi = input;
            return new Tuple2<>(pi._1._1, pi._2._2);
        });
        System.out.println("=====================");
        System.out.println("Pi");
        Pi.foreach((VoidFunction<Tuple2<String, Double>>) input -> {
            Tuple2<String, Double> p = input;
            System.out.println(); System.out.println(p._1.toString() + ":\t" + p._2.toString()); System.out.println();
        });
        System.out.println("=====================");
        // Sums per start vertex: (A,C) at 0.1 and (A,D) at 0.22 give A 0.32.
        JavaPairRDD<String,Double> P = Pi.reduceByKey((Function2<Double, Double, Double>) (p1, p2) -> {
            return p1 + p2;
        });
        System.out.println("=====================");
        System.out.println("P");
        P.foreach((VoidFunction<Tuple2<String,Double>>) input -> {
            Tuple2<String,Double> p = input;
            System.out.println(); System.out.println(p._1.toString() + ":\t" + p._2.toString()); System.out.println();
        });
        System.out.println("=====================");
        // Keeps the larger sum; on a tie the second operand wins, and Spark's reduce fails if P is
        // empty.
        Tuple2<String, Double> Result = P.reduce((Function2<Tuple2<String, Double>, Tuple2<String, Double>, Tuple2<String, Double>>) (p1, p2) -> {
            if (p1._2 > p2._2)
                return p1;
            return p2;
        });
        System.out.println(); System.out.println("=================================");
        System.out.println(); System.out.println("Result"); System.out.println(Result._1 + ": " + Result._2.toString());
        System.out.println(); System.out.println("================================="); System.out.println();
        sc.close();
    }
}
