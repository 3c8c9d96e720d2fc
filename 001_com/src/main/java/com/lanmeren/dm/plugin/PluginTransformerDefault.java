package com.lanmeren.dm.plugin;

import com.lanmeren.dm.transformer.DefaultTransformer;

/**
 * The transformer plugin of DM job steps: the default transformer (rules per output column,
 * PRE_RULE, FILTER_RULE, KEEP_NULL).
 */
public class PluginTransformerDefault extends DefaultTransformer {
}
