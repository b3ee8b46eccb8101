/*
 * Serves localization tokens as InfoTables in two ways: a name search over the Default table, and
 * a merged token set built by layering the System table, then the Default table, then one language
 * table. When a token name appears in several layers, the last layer applied wins. The
 * current-user variant reads the caller's language from the thread's security context and
 * delegates to the per-language method.
 */
package com.brilabex.resources.localization;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;

public class RuntimeLocalizationFunctions extends Resource {

	@BrilabexServiceDefinition(name = "SearchDefaultLocalizationTokens", description = "Return a list of Default tokens matching search expression", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable SearchDefaultLocalizationTokens (
			@BrilabexServiceParameter(name = "searchExpression", description = "search pattern", baseType = "STRING") String searchExpression)
					throws Exception {

		LocalizationTable defaultTable = LocalizationTableManager.getInstance().getEntityDirect("Default");
		InfoTable defaultTokens = defaultTable.GetTokens();
		// The result is a separate table built from the rows of the Default token list whose name
		// column matches the search pattern.
		return defaultTokens.filterRowsToNewTable(new LikeFilter("name", searchExpression, true, true, false));
	}

	@BrilabexServiceDefinition(name = "GetEffectiveTokens", description = "Return a list of effective tokens based on language setting for current user", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable GetEffectiveTokens () throws Exception {
		SecurityContext activeContext = ThreadLocalContext.getSecurityContext();
		// Callers without a security context, or whose context is not a user, get the Default
		// language.
		String language = "Default";

		if (activeContext != null && activeContext.getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
			String currentUser = activeContext.getName();
			// A user whose language is null or empty still ends up with Default, because
			// GetEffectiveTokensForLanguage replaces such a value before merging.
			language = UserManager.getInstance().getEntityDirect(currentUser).getLanguage();
		}

		return GetEffectiveTokensForLanguage(language);
	}

	@BrilabexServiceDefinition(name = "GetEffectiveTokensForLanguage", description = "Return a list of effective tokens for a specific language", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable GetEffectiveTokensForLanguage (
			@BrilabexServiceParameter(name = "language", description = "Language code", baseType = "STRING") String language)
					throws Exception {

		// Null and empty both mean Default, so the merge below always has a non-null language to
		// compare.
		if (StringUtilities.isNullOrEmpty(language)) {
			language = "Default";
		}

		HashMap<String, String> effectiveTokens = new HashMap<String, String>();
		// Both base layers are fetched on every call, even when the requested language is Default.
		HashMap<String, String> systemLanguageTokens = LocalizationTableManager.getInstance().getEntityDirect("System").getTokens();
		HashMap<String, String> defaultLanguageTokens = LocalizationTableManager.getInstance().getEntityDirect("Default").getTokens();

		// Start with System tokens
		effectiveTokens.putAll(systemLanguageTokens);

		// Apply Default
		effectiveTokens.putAll(defaultLanguageTokens);

		// Apply language
		if (!language.equals("Default")) {
			// Example: with System save=Save, Default save=Save item and a language table
			// save=Guardar, the map ends with save=Guardar. Default is skipped here because it was
			// already applied. A language with no table leaves only the System and Default layers.
			LocalizationTable languageTable = LocalizationTableManager.getInstance().getEntityDirect(language);
			if (languageTable != null) {
				effectiveTokens.putAll(languageTable.getTokens());
			}
		}

		return LocalizationTable.tokensToInfoTable(effectiveTokens);
	}
}
