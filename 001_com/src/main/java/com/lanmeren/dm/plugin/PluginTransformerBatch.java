package com.lanmeren.dm.plugin;

import com.lanmeren.dm.aggregator.BatchTransformer;

/**
 * The batch transformer plugin of DM job steps (STEP_SIZE records at a time, for aggregate rules).
 */
public class PluginTransformerBatch extends BatchTransformer {
}
