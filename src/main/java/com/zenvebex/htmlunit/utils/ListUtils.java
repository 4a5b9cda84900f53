/*
 * Splits a list into consecutive batches, as a lazy stream or a collected list.
 */
package com.zenvebex.htmlunit.utils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

public class ListUtils {

    public static <T> Stream<List<T>> getBatchesStream(@NonNull List<T> collection, int batchSize) {
        // Batches start at multiples of batchSize, so size 5 with batch 2 yields [0,2), [2,4),
        // [4,5).
        return IntStream.iterate(0, i -> i < collection.size(), i -> i + batchSize)
                .mapToObj(i -> collection.subList(i, Math.min(i + batchSize, collection.size())));
    }

    public static <T> List<List<T>> getBatches(@NonNull List<T> collection, int batchSize) {
        return getBatchesStream(collection, batchSize).collect(Collectors.toList());
    }
}
