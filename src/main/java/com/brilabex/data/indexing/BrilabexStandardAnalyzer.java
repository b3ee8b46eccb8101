package com.brilabex.data.indexing;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.util.Version;

/**
 * Indexes each value whole, as one lower-case term, so the lower-cased term queries on tags and
 * vocabulary terms match any case of the stored value.
 */
public final class BrilabexStandardAnalyzer extends Analyzer {
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// The whole value stays one token; only its case changes, while spaces and punctuation are
		// kept.
		return new LowerCaseFilter(Version.LUCENE_36, new KeywordTokenizer(reader));
	}
}
