package com.altatix.diagram.infra

/**
 * A block declared in the `.tf` sources, spanning [startOffset] to [endOffset] of [filePath].
 * [labels] are the block labels as written, [references] the references found in it,
 * [attributes] its attribute values and [forEachExpr] its `for_each` or `count` setting.
 *
 * [kind] is the block keyword, e.g. "resource" or "data".
 */
internal data class TfBlock(
    val kind: String,
    val labels: List<String>,
    val filePath: String,
    val startOffset: Int,
    val endOffset: Int,
    val references: List<TfRef>,
    val attributes: Map<String, String>,
    val forEachExpr: String?,
) {
    /**
     * The first label, or an empty string when there are no labels. For a resource labelled
     * ["aws_s3_bucket", "logs"], type is "aws_s3_bucket" and name is "logs".
     */
    val type: String get() = labels.getOrElse(0) { "" }

    // resource/data carry the name as their second label; other blocks as their first.
    val name: String get() = labels.getOrElse(if (kind == "resource" || kind == "data") 1 else 0) { "" }
}
