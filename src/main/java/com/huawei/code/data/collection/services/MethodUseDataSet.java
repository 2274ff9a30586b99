/*
 * Collects compacted call records for method uses whose base type resolves in the workspace call
 * statistics, and indexes those base types in a name table. `update` appends records as uses
 * arrive. `getUses` rebuilds a dataset from a binary file holding the name table followed by a
 * count-prefixed list of records. The record count is static, so progress output and the size
 * limit cover all instances together.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.complete.bundle.IClassCallStatistics;
import com.huawei.code.complete.bundle.NameStorage;
import com.huawei.code.complete.features.CompactedCallInfo;
import com.huawei.code.complete.features.MethodUseFeaturesExtractor;
import com.huawei.code.data.collection.Workspace;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class MethodUseDataSet extends MethodUseFeaturesExtractor implements IStatConsumer {

    public NameStorage allTypes = new NameStorage();
    /**
     * Taken from the workspace singleton when the object is constructed, so the workspace must
     * already be available at that point.
     */
    private CallStatisticsV2 statisticsV2 = Workspace.getInstance().callStatistics();
    public List<CompactedCallInfo> uses = new ArrayList<>();
    /**
     * Static and never reset, so it counts records added by every instance in the process.
     */
    private static int count =0;

    @Override
    public void update(@Nonnull MethodUse use) {
        Objects.requireNonNull(use);
        AbstractCallStatistics.ClassCallStatistics resolve = statisticsV2.resolve(use.getBaseType());
        // A use whose base type has no call statistics is dropped without a record.
        if (resolve == null) {
            return;
        }
        CompactedCallInfo e = createCompactedUse(use, resolve);

        uses.add(e);
        count++;


        // Prints a progress line once every 1000 records, e.g. at 1000, 2000 and so on.
        if (count % 1000 == 0) {
            System.out.println(count);
        }

        // Fails once the total passes 40 million. The record that crossed the limit has already
        // been added.
        if (count > 40_000_000) {
            throw new IllegalStateException();
        }
    }

    private CompactedCallInfo createCompactedUse(MethodUse use, IClassCallStatistics resolve) {
        // The base type is turned into an index in `allTypes`, and the record is built with that
        // index.
        int typeIndex = allTypes.get(use.getBaseType());
        return getCompactedUse(use, resolve, typeIndex);
    }

    public static MethodUseDataSet getUses() throws IOException {
        // Reads from a fixed absolute path.
        try (InputStream inputStream = new FileInputStream("D:/userCalls.data"); BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        DataInputStream dataInputStream = new DataInputStream(bufferedInputStream)) {
            MethodUseDataSet dataSet = new MethodUseDataSet();
            dataSet.read(dataInputStream);
            return dataSet;
        }
    }

    /**
     * The order must match the file layout: the type table first, then an int count, then exactly
     * that many records.
     */
    private void read(DataInputStream bufferedInputStream) throws IOException {
        allTypes.read(bufferedInputStream);
        int sz = bufferedInputStream.readInt();
        for (int i = 0; i < sz; i++) {
            uses.add(new CompactedCallInfo(bufferedInputStream));
        }
    }
}
