package com.galvitor.db.impl;

import com.galvitor.db.TabletInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition.Op;

/**
 * Stand-in for the document database's client: a table is a folder; each file in it, in name
 * order, is a tablet of JSON documents with string _id values, and tablet i covers from its
 * smallest _id up to the next tablet's smallest. A file named _stream marks a stream table.
 */
public class MapRDBTableImpl extends BaseJsonTable {
  private static final String ID = "_id";
  private static final String STREAM_MARKER = "_stream";

  private final FileSystem fs;
  private final Path path;
  private final TableDescriptorImpl descriptor;

  MapRDBTableImpl(FileSystem fs, Path path) throws IOException {
    if (!fs.getFileStatus(path).isDirectory()) {
      throw new IOException(path + " is no table folder");
    }
    this.fs = fs;
    this.path = path;
    this.descriptor = new TableDescriptorImpl(fs.exists(new Path(path, STREAM_MARKER)));
  }

  public String getName() {
    return path.toString();
  }

  public TableDescriptorImpl getTableDescriptor() {
    return descriptor;
  }

  /** Tablet files in name order; names starting with _ or . are no tablets. */
  private FileStatus[] tabletFiles() throws IOException {
    FileStatus[] files = fs.listStatus(path, p -> !p.getName().startsWith("_")
        && !p.getName().startsWith("."));
    Arrays.sort(files, Comparator.comparing(f -> f.getPath().getName()));
    return files;
  }

  private List<Document> read(FileStatus file) throws IOException {
    List<Document> documents = new ArrayList<>();
    try (InputStream in = fs.open(file.getPath());
        DocumentStream stream = Json.newDocumentStream(in)) {
      for (Document document : stream) {
        documents.add(document);
      }
    }
    return documents;
  }

  public TabletInfo[] getTabletInfos() throws IOException {
    FileStatus[] files = tabletFiles();
    String[] smallest = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      for (Document document : read(files[i])) {
        String id = document.getIdString();
        if (smallest[i] == null || id.compareTo(smallest[i]) < 0) {
          smallest[i] = id;
        }
      }
    }
    TabletInfo[] tablets = new TabletInfo[files.length];
    for (int i = 0; i < files.length; i++) {
      ConditionImpl condition = MapRDBImpl.newCondition();
      if (i > 0) {
        condition.is(ID, Op.GREATER_OR_EQUAL, smallest[i]);
      }
      if (i < files.length - 1) {
        condition.is(ID, Op.LESS, smallest[i + 1]);
      }
      Set<String> hosts = new LinkedHashSet<>();
      for (BlockLocation block : fs.getFileBlockLocations(files[i], 0, files[i].getLen())) {
        hosts.addAll(Arrays.asList(block.getHosts()));
      }
      tablets[i] = new TabletInfoImpl(condition.build(), hosts.toArray(new String[0]),
          files[i].getLen());
    }
    return tablets;
  }

  /** The table's documents that match the condition, in _id order. */
  public List<Document> find(ConditionImpl condition) throws IOException {
    List<Document> found = new ArrayList<>();
    for (FileStatus file : tabletFiles()) {
      for (Document document : read(file)) {
        if (condition.matches(document)) {
          found.add(document);
        }
      }
    }
    found.sort(Comparator.comparing(Document::getIdString));
    return found;
  }
}
