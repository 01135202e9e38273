/*
 * Dumps a table as text through a map-only job. run stores the first argument as the input table,
 * builds the job from that configuration and writes into the folder named by the second argument.
 * With no reducers, each map task writes its own part file with one tab-separated line per
 * document: the key, then the JSON value.
 */
package com.galvitor.db.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.Value;

/**
 * Example: a map-only job that reads a table folder with TableInputFormat and writes each key
 * and document as a text line. Arguments: [-D setting=value ...] table-folder output-folder.
 */
public class TableDump extends Configured implements Tool {

  public static class DumpMapper extends Mapper<Value, Document, Text, Text> {
    @Override
    protected void map(Value key, Document value, Context context)
        throws IOException, InterruptedException {
      // The key is read as a string, which fits tables whose _id values are strings.
      context.write(new Text(key.getString()), new Text(value.asJsonString()));
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    // This must be set before Job.getInstance, which copies the configuration; a later set on
    // getConf would not reach the job.
    getConf().set(TableInputFormat.INPUT_TABLE, args[0]);
    Job job = Job.getInstance(getConf(), "table dump");
    job.setJarByClass(TableDump.class);
    job.setInputFormatClass(TableInputFormat.class);
    job.setMapperClass(DumpMapper.class);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    FileOutputFormat.setOutputPath(job, new Path(args[1]));
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new TableDump(), args));
  }
}
