package com.brilabex.data.indexing;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Indexes each value whole and unchanged, as one term.
 */
public final class BrilabexCaseSensitiveAnalyzer extends Analyzer {
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// No lower-casing, so lookups must match the stored case exactly.
		return new KeywordTokenizer(reader);
	}
}
