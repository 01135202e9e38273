/*
 * Keeps a per-table key directory tree under the path in hive.keychain.dir in step with metastore
 * events. The constructor creates the root if it is missing, and database create and drop events
 * add or recursively remove a directory named after the database. Creating a table whose
 * column.encode.classname names the AES or SM4 rewriter writes an encrypted key into a coder file
 * under database/table. Dropping a table with data deletion removes that table directory, and
 * renaming a table or moving it to another database renames the directory. Each handler ignores
 * events whose status is false, and logs file system errors instead of throwing; an unset
 * hive.keychain.dir makes path building throw MetaException.
 */
package org.apache.hadoop.hive.metastore.txn;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.MetaStoreEventListener;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.events.AlterTableEvent;
import org.apache.hadoop.hive.metastore.events.CreateDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.CreateTableEvent;
import org.apache.hadoop.hive.metastore.events.DropDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.DropTableEvent;
import org.apache.hadoop.hive.serde2.AESRewriter;
import org.apache.hadoop.hive.serde2.SMS4Rewriter;
import org.apache.hive.common.util.AESCoder;
import org.apache.hive.common.util.EncryptDecryptUtil;
import org.apache.hive.common.util.HDFSUtils;
import org.apache.hive.common.util.SM4Coder;

public class TableKeyFileManagerListener  extends MetaStoreEventListener {
    public static final Log LOG = LogFactory.getLog(TableKeyFileManagerListener.class);
    private static final String HDFS_SCHEMA = "";
    private static final String CODER = "coder";
    private static final String HIVE_KEYCHAIN_DIR = "hive.keychain.dir";

    /**
     * Errors here are only logged, so the listener is built even when hive.keychain.dir is unset
     * or the root cannot be created.
     */
    public TableKeyFileManagerListener(Configuration config) {
        super(config);
        String keyChainUri = HDFS_SCHEMA;
        try {
            keyChainUri = generateEncodeTableKeyUri
                    (HDFS_SCHEMA, "");
            LOG.info("Key chain uri is : " + keyChainUri);
            if(!HDFSUtils.exist(keyChainUri, config)) {
                boolean mkdir = HDFSUtils.mkdir(keyChainUri, config, true);
                if (!mkdir) {
                    LOG.error("Error while creating Key chain uri.");
                }
            }
        } catch (IOException e) {
            LOG.error("Error while trying to create key chain dir on hdfs.", e);
        } catch (MetaException e) {
            LOG.error("Failed to get KeyChain root dir:", e);
        }
    }

    /**
     * Reads hive.keychain.dir from a new HiveConf on each call, not from the listener's
     * configuration, and appends the suffix as is; for dir /keys and suffix /sales the result is
     * HDFS_SCHEMA followed by /keys/sales.
     */
    private String getKeyChainUri(String suffix) throws MetaException {
        Configuration conf = new HiveConf();
        String keyChainDir = conf.get(HIVE_KEYCHAIN_DIR);
        // Every handler builds its paths through here, so an unset or empty value makes each of
        // them throw MetaException.
        if (keyChainDir == null || keyChainDir.isEmpty()) {
            throw new MetaException(HIVE_KEYCHAIN_DIR + " is not set.");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(HDFS_SCHEMA);
        sb.append(keyChainDir);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The key chain root, then /db, then /table, each part left out when empty.
     */
    private String generateEncodeTableKeyUri(String dbName, String tableName)
            throws MetaException {
        // For dbName sales and tableName orders the suffix is /sales/orders; when both are empty
        // the key chain root itself is returned.
        StringBuilder suffix = new StringBuilder();
        if (!dbName.isEmpty()) {
            suffix.append("/").append(dbName);
        }
        if (!tableName.isEmpty()) {
            suffix.append("/").append(tableName);
        }
        return getKeyChainUri(suffix.toString());
    }

    @Override
    public void onCreateDatabase(CreateDatabaseEvent dbEvent) throws MetaException {
        // Events for failed operations are skipped, so no directory is made for a database that
        // was not created.
        if(!dbEvent.getStatus()) return;

        String dbName = dbEvent.getDatabase().getName();
        String dbUri = generateEncodeTableKeyUri
                (dbName, "");

        try {
            if (!HDFSUtils.exist(dbUri, getConf()))
                HDFSUtils.mkdir(dbUri, getConf());

        } catch (IOException e) {
            LOG.error("Error while trying to create key chain dir for database on hdfs."
                    + "Database uri is " + dbUri, e);
        }
    }

    @Override
    public void onDropDatabase(DropDatabaseEvent dbEvent) throws MetaException {
        if(!dbEvent.getStatus()) return;

        String dbName = dbEvent.getDatabase().getName();
        String dbUri = generateEncodeTableKeyUri
                (dbName, "");

        try {
            if (HDFSUtils.exist(dbUri, getConf())) {
                // The recursive removal also deletes the key directories of all tables in that
                // database.
                HDFSUtils.removeDir(dbUri, true, getConf());
            }

        } catch (IOException e) {
            LOG.error("Error while trying to remove key chain dir for database on hdfs."
                    + "Database uri is " + dbUri, e);
        }
    }
    @Override
    public void onCreateTable(CreateTableEvent tableEvent) throws MetaException {
        if(!tableEvent.getStatus()) return;

        Table table = tableEvent.getTable();
        if (LOG.isDebugEnabled()) {
            LOG.debug("New table create,name is " + table.getTableName());
        }
        // The codec class comes from table metadata; a table without one gets no key and no
        // directory.
        Properties tableProperties = MetaStoreUtils.getTableMetadata(table);
        String codecProp = tableProperties.getProperty("column.encode.classname");

        if (codecProp == null || codecProp.isEmpty()) {
            return;
        }
        String dbName = table.getDbName();
        String tableName = table.getTableName();
        // The whole path is lower-cased, including the root, so for database Sales and table
        // Orders the key file is the root path followed by /sales/orders/coder, all in lower case.
        String tableLocation = new StringBuffer(generateEncodeTableKeyUri
                (dbName, tableName)).append("/").append(CODER).toString().toLowerCase();
        byte[] coderKey = null;
        try {

            if (codecProp.equals(AESRewriter.class.getName())) {
                // The key from initKey is turned into a hex string and encrypted, and the file
                // holds the bytes of that encrypted string in the platform default charset; the
                // SM4 branch does the same with SM4Coder.
                byte[] firstRoundKey = AESCoder.initKey();
                String firstKeyString = EncryptDecryptUtil.parseByte2HexStr(firstRoundKey);
                coderKey = EncryptDecryptUtil.encrypt(firstKeyString).getBytes();
            } else if (codecProp.equals(SMS4Rewriter.class.getName())) {
                byte[] firstRoundKey = SM4Coder.initKey();
                String firstKeyString = EncryptDecryptUtil.parseByte2HexStr(firstRoundKey);
                coderKey = EncryptDecryptUtil.encrypt(firstKeyString).getBytes();
            } else {
                LOG.warn("It does not surport other coder except AES and SM4.");
                return;
            }
        } catch (Exception e) {
            LOG.error("Error while trying to get AES secret key.", e);
            return;
        }

        try {
            LOG.info("create table secret key.");
            // An existing key file is kept rather than overwritten, so a table re-created under
            // the same name after a drop that kept the data reuses the earlier key.
            if (HDFSUtils.exist(tableLocation, getConf())) {
                LOG.warn("Secret key file is already exist.");
                return;
            }
            HDFSUtils.createHDFSFile(tableLocation, coderKey, getConf(), true);
            // Records the key file location in the Properties object returned by getTableMetadata.
            tableProperties.put("column.encode.key.dir", tableLocation);
        } catch (IOException e) {
            LOG.error("Error while trying to create secret key file on hdfs.", e);
        }

    }

    @Override
    public void onDropTable(DropTableEvent tableEvent) throws MetaException {
        if(!tableEvent.getStatus()) return;

        boolean deleteData = tableEvent.getDeleteData();
        Table table = tableEvent.getTable();
        // Targets the table directory rather than the coder file, lower-cased as in onCreateTable,
        // so the recursive removal takes the key file with it.
        String tableLocation = generateEncodeTableKeyUri(
                table.getDbName(),
                table.getTableName()
        ).toLowerCase();
        try {
            LOG.info("deleteData flag is: " + deleteData);
            // When the drop keeps the table data, the key directory is kept as well.
            if (deleteData) {
                if (HDFSUtils.exist(tableLocation, getConf())) {
                    LOG.info("remove secret key file from hdfs.");
                    HDFSUtils.removeDir(tableLocation, true, getConf());
                }
            }
        } catch (IOException e) {
            LOG.error("Error while trying to remove secret key file from hdfs.", e);
        }
    }

    @Override
    public void onAlterTable(AlterTableEvent tableEvent) throws MetaException {
        if(!tableEvent.getStatus()) return;

        String oldTableName = tableEvent.getOldTable().getTableName();
        String newTableName = tableEvent.getNewTable().getTableName();
        String oldDbName = tableEvent.getOldTable().getDbName();
        String newDbName = tableEvent.getNewTable().getDbName();
        // Only renames and moves to another database matter; other alterations leave the key
        // path unchanged.
        if (!oldTableName.equals(newTableName) || !oldDbName.equals(newDbName)) {
            String oldTableLocation = generateEncodeTableKeyUri(
                    oldDbName, oldTableName
            ).toLowerCase();
            String newTableLocation = generateEncodeTableKeyUri(
                    newDbName, newTableName
            ).toLowerCase();

            // Moves the whole table directory, coder file included, and does nothing when the old
            // table has no key directory; because both paths are lower-cased, a rename that
            // changes only letter case gives the same old and new path.
            try {
                if (HDFSUtils.exist(oldTableLocation, getConf())) {
                    HDFSUtils.rename(oldTableLocation, newTableLocation, getConf());
                }
            } catch (IOException e) {
                LOG.error("Error while trying to rename secret key file on hdfs.", e);
            }
        }
    }
}
