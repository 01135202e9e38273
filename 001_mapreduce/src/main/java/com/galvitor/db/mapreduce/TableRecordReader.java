/*
 * Hands a map task the documents of one table that match a condition, one key-value pair per call.
 * The setters must supply the table, the condition and an optional field path before initialize
 * runs the whole query at once and keeps the resulting list. nextKeyValue then walks that list and
 * counts each read for getProgress. The key is the document's _id. The value is either the
 * document itself, with _id removed when the table's EXCLUDEID option is on, or a new document
 * holding only the field path's value.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBTableImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.Json;

/**
 * Reads the table's documents that match the condition: key = the document's _id, value = the
 * document, or, when a field path is set, a document that holds just that field.
 */
public class TableRecordReader extends RecordReader<Value, Document> {
  private MapRDBTableImpl table;
  private ConditionImpl condition;
  private String fieldPath;
  private List<Document> documents;
  private Iterator<Document> iterator;
  private int read;
  private Value key;
  private Document value;

  public void setTable(MapRDBTableImpl table) {
    this.table = table;
  }

  public void setCondition(ConditionImpl condition) {
    this.condition = condition;
  }

  public void setFieldPath(String fieldPath) {
    this.fieldPath = fieldPath;
  }

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
    // find returns every match in _id order as one list, so progress can divide by the list's
    // size.
    documents = table.find(condition);
    iterator = documents.iterator();
    read = 0;
  }

  @Override
  public boolean nextKeyValue() {
    if (!iterator.hasNext()) {
      return false;
    }
    Document document = iterator.next();
    read++;
    key = document.getId();
    // If a document lacks the field path, it still yields a pair, and the value is an empty
    // document.
    if (fieldPath != null) {
      Value field = document.getValue(fieldPath);
      value = Json.newDocument();
      if (field != null) {
        value.set(fieldPath, field);
      }
    } else {
      value = document;
      if (table.getOption(Table.TableOption.EXCLUDEID)) {
        // The key was taken before this delete, so it keeps the _id. The delete changes the same
        // document object that sits in the list.
        value.delete("_id");
      }
    }
    return true;
  }

  @Override
  public Value getCurrentKey() {
    return key;
  }

  @Override
  public Document getCurrentValue() {
    return value;
  }

  @Override
  public float getProgress() {
    // An empty result reports 1 instead of dividing by zero; after 1 of 4 documents it reports
    // 0.25.
    return documents.isEmpty() ? 1 : (float) read / documents.size();
  }

  @Override
  public void close() {
  }
}
