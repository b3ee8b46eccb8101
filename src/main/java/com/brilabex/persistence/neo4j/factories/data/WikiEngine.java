/*
 * Stores the wiki pages and edit histories of one collaboration container as graph nodes and keeps
 * them findable through the container's content index. Page reads, writes and deletes go through
 * the WikiPageFactory in _factory, which initializeEngine must create before any page method runs;
 * each history call builds its own WikiHistoryFactory. Adding or updating a page saves the node,
 * indexes it, and then saves and indexes an "Added" or "Edited" history entry that points back to
 * the page. Listings either walk every entry from getAllCollaborationEntries or query the content
 * index, and many methods rethrow failures as a plain Exception whose message prefixes the cause.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.wikis.WikiHistory;
import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageCollection;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.IDataEngine;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.slf4j.Logger;

public class WikiEngine extends CollaborationEngine implements IDataEngine {
	public static final String PAGE_ADDED = "Added";
	public static final String PAGE_EDITED = "Edited";
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WikiEngine.class);

	/**
	 * Stays null until initializeEngine runs; every page load, save and delete in this class uses
	 * it.
	 */
	public WikiPageFactory _factory = null;

	@Override
	public void initializeEngine(String containerName, String containerID) throws Exception {
		super.initializeEngine(containerName, containerID);
		this._factory = new WikiPageFactory();
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getType() {
		return RelationshipTypes.BrilabexRelationshipTypes.Wiki;
	}

	/**
	 * Loads each entry as a page and deletes it, then drops the content index. A failure to delete
	 * the index is ignored, but a failure on any entry stops the loop and is rethrown with its
	 * message.
	 */
	public void dispose() throws Exception {
		try {
			Iterator<Node> entries = this.getAllCollaborationEntries().iterator();
			
			while (entries.hasNext()) {
				Node nEntry = entries.next();
				WikiPage entry = this._factory.fromStorage(NodeUtilities.getIDFromNode(nEntry));
				this._factory.deleteFromStorage(entry);
			}

			try {
				this.getContentIndex().delete();
			}
			catch (Exception eDeleteIndex) {
			}
		}
		catch (Exception ex) {
			throw new Exception("Unable to dispose of wiki page entries: " + ex.getMessage());
		}
	}

	/**
	 * withContent chooses the full load or the lighter load without content. An entry that fails
	 * to load is skipped without notice, so the result can hold fewer pages than there are
	 * entries. Pages are keyed by ID.
	 */
	public WikiPageCollection getAllWikiPages(boolean withContent) throws Exception {
		WikiPageCollection wikiPages = new WikiPageCollection();
		try {
			Iterator<Node> entries = this.getAllCollaborationEntries().iterator();
			while (entries.hasNext()) {
				Node nEntry = entries.next();

				try {
					WikiPage wikiPage;
					if (withContent) {
						wikiPage = this._factory.fromStorage(NodeUtilities.getIDFromNode(nEntry));
					} else {
						wikiPage = this._factory.fromStorageWithoutContent(NodeUtilities.getIDFromNode(nEntry));
					}
					
					wikiPages.put(wikiPage.getID(), wikiPage);
				}
				catch (Exception eLoad) {
				}
			}

			return wikiPages;
		}
		catch (Exception ex) {
			throw new Exception("Unable to load wiki pages: " + ex.getMessage());
		}
	}

	/**
	 * Compares each node's "title" property to the argument without regard to case and loads the
	 * first match. If nothing matches, or the argument is null, the result is null. getProperty
	 * with no default throws for a node that has no title, and that ends the lookup with an
	 * exception.
	 */
	public WikiPage lookupWikiPageByTitle(String title) throws Exception {
		WikiPage wikiPage = null;
		try {
			Iterator<Node> iter = this.getAllCollaborationEntries().iterator();

			while (iter.hasNext()) {
				Node nEntry = iter.next();
				String strTitle = (String) nEntry.getProperty("title");
				if (strTitle.equalsIgnoreCase(title)) {
					wikiPage = this._factory.fromStorage(NodeUtilities.getIDFromNode(nEntry));
					break;
				}
			}
		}
		catch (Exception ex) {
			throw new Exception("Unable to lookup wiki page: " + ex.getMessage());
		}
		return wikiPage;
	}

	public void deleteWikiHistory(String wikiHistoryId) throws Exception {
		WikiHistory wikiHistory = this.getWikiHistoryByID(wikiHistoryId);
		if (wikiHistory != null) {
			this.deleteWikiHistoryInternal(wikiHistory);
		} else {
			// A missing history is reported as a not-found request error, not as a plain
			// Exception.
			throw new InvalidRequestException("Wiki History [" + wikiHistoryId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
	}

	/**
	 * Finds only direct children by scanning every entry for a "parentId" equal to this page's ID.
	 * Nodes without that property read as null and never match. A child that fails to load comes
	 * back as a null element, because getWikiPageByID returns null on failure.
	 */
	public ArrayList<WikiPage> GetChildWikiPages(WikiPage page) throws Exception {
		ArrayList<WikiPage> children = new ArrayList<WikiPage>();
		try {
			String pageID = page.getID();
			Iterator<Node> iEntries = this.getAllCollaborationEntries().iterator();

			while (iEntries.hasNext()) {
				Node nEntry = iEntries.next();

				String parentPageID = (String) nEntry.getProperty("parentId", null);
				if (pageID.equals(parentPageID)) {
					children.add(this.getWikiPageByID(NodeUtilities.getIDFromNode(nEntry)));
				}
			}
		}
		catch (Exception ex) {
			throw new Exception("Unable to load child wiki pages: " + ex.getMessage());
		}

		return children;
	}

	/**
	 * Collects index hits, turns each one into a page through the hit node's entryId, and filters
	 * the pages by time span, source, tags and source tags. Each surviving page becomes a row that
	 * also carries its comment count and its comments.
	 */
	public InfoTable rawSearchWikiPages(Double maxItems, String searchExpression, TagCollection tags, String source,
			TagCollection sourceTags, DateTime startDate, DateTime endDate, boolean withComments, boolean withContent) throws Exception {
		try {
			Index<Node> fulltextIndexService = this.getContentIndex();
			InfoTable results = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiPage);

			// With no limit given, at most 500 rows are returned.
			if (maxItems == null) {
				maxItems = new Double(500);
			}

			Timespan timespan = new Timespan(startDate, endDate, "");

			HashSet<String> resultNodes = new HashSet<String>();

			IndexHits<Node> nodes = null;

			// The literal "*" matches every indexed document; any other expression is run against
			// the "content" field.
			if (searchExpression.equals("*")) {
				nodes = fulltextIndexService.query(new MatchAllDocsQuery());
			} else {
				nodes = fulltextIndexService.query("content", searchExpression);
			}

			int nItemCount = 0;

			Iterator<Node> iter = nodes.iterator();
			while (iter.hasNext()) {
				Node node = iter.next();

				String nodeId = NodeUtilities.getIDFromNode(node);

				String entryId = (String) NodeUtilities.getPropertyFromID(nodeId, "entryId");

				// Several hits can carry the same entryId, for example a page and the history
				// nodes that point back to it. The set makes sure each page is loaded and
				// considered only once. An entryId is marked as seen before filtering, so a page
				// that is filtered out is not retried on a later hit.
				if (resultNodes.contains(entryId)) {
					continue;
				} else {
					resultNodes.add(entryId);

					WikiPage wikiPage;
					if (withContent) {
						wikiPage = this._factory.fromStorage(entryId);
					} else {
						wikiPage = this._factory.fromStorageWithoutContent(entryId);
					}

					if (timespan != null) {
						if (!timespan.containsInstant(wikiPage.getTimestamp())) {
							continue;
						}
					}

					// An empty source accepts every page; otherwise the page's source must match
					// without regard to case. Tags filter only when a non-empty collection is
					// given.
					if (!StringUtilities.isNonEmpty(source) || source.equalsIgnoreCase(wikiPage.getSource())) {
						if ((tags == null) || (tags.size() <= 0) || (wikiPage.getTags().matches(tags))) {
							// When source tags are given, a page with no source, or whose source
							// entity cannot be found or lacks the tags, is dropped.
							if ((sourceTags != null) && (sourceTags.size() > 0)) {
								String entrySource = wikiPage.getSource();
								if (entrySource == null) {
									continue;
								}

								RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
								if ((sourceThing == null) || (!sourceThing.getTags().matches(sourceTags))) {
									continue;
								}
							}

							ValueCollection values = wikiPage.toValueCollection();
							try {
								// If counting comments throws, the row still gets a "count" value
								// built with the no-argument constructor.
								values.put("count", new IntegerPrimitive(this.getCommentCount(wikiPage)));
							}
							catch (Exception eComments) {
								values.put("count", new IntegerPrimitive());
							}

							values.put("comments", new InfoTablePrimitive(this.getComments(wikiPage)));

							results.addRow(values);
							nItemCount++;
							// The int count is compared with the Double limit, so a limit of 2.5
							// stops after 3 rows. The limit applies in index order, before the
							// timestamp sort below.
							if (nItemCount >= maxItems) {
								break;
							}
						}
					}
				}
			}
			nodes.close();

			SortCollection sorts = new SortCollection();
			// The second argument false sorts by timestamp in descending order, as in the history
			// listings below.
			sorts.addSort(new GenericSorter("timestamp", false));
			results.sortRows(sorts);

			return results;
		}
		catch (Exception ex) {
			throw new Exception("Unable to search wiki pages: " + ex.getMessage());
		}
	}

	/**
	 * Deletes the whole subtree under a page. Children are collected before the page is deleted,
	 * then the page is removed from the index and from storage, then each child is deleted by a
	 * recursive call. Each level wraps the failure again, so an error two levels down reads
	 * "Unable to delete wiki page : Unable to delete wiki page : ...".
	 */
	public void deleteWikiPageInternal(WikiPage wikiPage) throws Exception {
		try {
			if (wikiPage.getID() == null) {
				throw new Exception("Invalid WikiPage ID");
			}
			// Call this method recursively on the parent to delete all
			// children

			ArrayList<WikiPage> children = this.GetChildWikiPages(wikiPage);

			IndexUtilities.removeNodeFromIndex(NodeUtilities.getNodeFromID(wikiPage.getID()), this.getContentIndex());

			this._factory.deleteFromStorage(wikiPage);

			// Delete all the children as well

			Iterator<WikiPage> iChildren = children.iterator();

			while (iChildren.hasNext()) {
				WikiPage child = iChildren.next();
				this.deleteWikiPageInternal(child);
			}
		}
		catch (Exception ex) {
			throw new Exception("Unable to delete wiki page : " + ex.getMessage());
		}
	}

	public String addWikiPageInternal(WikiPage wikiPage) throws Exception {
		try {
			// On a first save this assigns the page's ID, which the history entry below needs as
			// its entry ID.
			this._factory.toStorage(wikiPage);

			// The fourth argument is false here and true in the update path.
			IndexUtilities.writeCollaborationIndex(this.getName(), this.getType(), this.getContentIndex(), false,
					wikiPage);

			// Write a wiki history
			WikiHistory wikiHistory = new WikiHistory();
			wikiHistory.setTimestamp(wikiPage.getTimestamp());
			wikiHistory.assignSource(wikiPage.getSource());
			wikiHistory.setContent(PAGE_ADDED);
			wikiHistory.setLocation(wikiPage.getLocation());
			wikiHistory.setContainerID(wikiPage.getContainerID());
			wikiHistory.setEntryID(wikiPage.getID());
			addWikiHistory(wikiHistory);
		}
		catch (Exception ex) {
			throw new Exception("Unable to add wiki page: " + ex.getMessage());
		}
		return wikiPage.getID();
	}

	/**
	 * Requires an ID that is already set. If no node exists for that ID, toStorage creates a new
	 * one and replaces the ID, so the ID returned can differ from the one passed in.
	 */
	public String updateWikiPageInternal(WikiPage wikiPage) throws Exception {
		try {
			if (wikiPage.getID() == null) {
				throw new Exception("Invalid WikiPage ID");
			}

			this._factory.toStorage(wikiPage);

			IndexUtilities.writeCollaborationIndex(this.getName(), this.getType(), this.getContentIndex(), true,
					wikiPage);

			// Write a wiki history
			WikiHistory wikiHistory = new WikiHistory();
			wikiHistory.setTimestamp(wikiPage.getTimestamp());
			wikiHistory.setContent(PAGE_EDITED);
			wikiHistory.assignSource(wikiPage.getSource());
			wikiHistory.setLocation(wikiPage.getLocation());
			wikiHistory.setContainerID(wikiPage.getContainerID());
			wikiHistory.setEntryID(wikiPage.getID());
			this.addWikiHistory(wikiHistory);
		}
		catch (Exception ex) {
			throw new Exception("Unable to update wiki page: " + ex.getMessage());
		}

		return wikiPage.getID();
	}

	/**
	 * Saves the history node and indexes it under the history's own entry type. That index entry
	 * is what getWikiPageHistory and getWikiHistory search for. Any failure is logged and then
	 * rethrown.
	 */
	public String addWikiHistory(WikiHistory wikiHistory) throws Exception {
		String newHistoryId = null;

		try {
			WikiHistoryFactory factory = new WikiHistoryFactory();
			newHistoryId = factory.toStorage(wikiHistory, this.getID());

			IndexUtilities.writeCollaborationIndex(this.getName(), wikiHistory.getEntryType(), this.getContentIndex(), true,
					wikiHistory);
		}
		catch (Exception ex) {
			_logger.error("Unable to add wiki history: " + ex.getMessage());
			throw new Exception("Unable to add wiki history: " + ex.getMessage());
		}

		return newHistoryId;
	}

	public CollaborationEntry getCollaborationEntryByID(String id) throws Exception {
		return getWikiPageByID(id);
	}

	/**
	 * Returns null after logging when the page cannot be loaded, including when the ID belongs to
	 * a node that is not a wiki page.
	 */
	public WikiPage getWikiPageByID(String wikiPageId) throws Exception {
		try {
			WikiPage wikiPage = null;

			try {
				wikiPage = this._factory.fromStorage(wikiPageId);
			}
			catch (Exception ex) {
				_logger.error("Unable to load wiki page: " + ex.getMessage());
				wikiPage = null;
			}

			return wikiPage;
		}
		catch (Exception ex) {
			_logger.error("Unable to load wiki page: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Returns null after logging on any load failure, including an ID whose node is not a history
	 * entry.
	 */
	public WikiHistory getWikiHistoryByID(String wikiHistoryId) throws Exception {
		try {
			WikiHistory wikiHistory = null;

			try {
				WikiHistoryFactory factory = new WikiHistoryFactory();
				wikiHistory = factory.fromStorage(wikiHistoryId);
			}
			catch (Exception ex) {
				_logger.error("Unable to load wiki history: " + ex.getMessage());
				wikiHistory = null;
			}

			return wikiHistory;
		}
		catch (Exception ex) {
			_logger.error("Unable to load wiki page: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * An ID that loads no history is refused as not found.
	 */
	public InfoTable getWikiHistoryAsInfoTable(String wikiHistoryId) throws Exception {
		// The result is a one-row table shaped by the WikiHistory type.
		InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);
		
		WikiHistory wikiHistory = this.getWikiHistoryByID(wikiHistoryId);
		if (wikiHistory == null) throw new InvalidRequestException("Wiki History [" + wikiHistoryId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		wikiHistories.addRow(wikiHistory.toValueCollection());
		
		return wikiHistories;
	}

	/**
	 * A history without an ID is rejected before anything is deleted. Otherwise the history
	 * factory clears the node's data tags and deletes the node.
	 */
	public void deleteWikiHistoryInternal(WikiHistory wikiHistory) throws Exception {
		try {
			if (wikiHistory.getID() == null) {
				throw new Exception("Invalid WikiHistory ID");
			}

			WikiHistoryFactory factory = new WikiHistoryFactory();

			factory.deleteFromStorage(wikiHistory);
		}
		catch (Exception ex) {
			throw new Exception("Unable to delete wiki history : " + ex.getMessage());
		}
	}

	/**
	 * Loads and deletes each entry through the page factory, and stops at the first entry that
	 * fails to load or delete.
	 */
	public void purgeWikiPages() throws Exception {
		try {
			Iterator<Node> iter = this.getAllCollaborationEntries().iterator();

			while (iter.hasNext()) {
				Node nWikiPage = iter.next();

				WikiPage wikiPage = this._factory.fromStorage(NodeUtilities.getIDFromNode(nWikiPage));

				this._factory.deleteFromStorage(wikiPage);
			}
		}
		catch (Exception ex) {
			throw new Exception("Unable to purge wiki pages: " + ex.getMessage());
		}
	}

	public InfoTable getWikiPageTitles(Double maxItems) throws Exception {
		if (maxItems == null) {
			maxItems = new Double(500);
		}

		// The limit is truncated, so 2.9 gives at most 2 rows. The check comes after each row is
		// added, so a limit of 0 or less still returns one row.
		int nMaxItems = maxItems.intValue();
		int nItemCount = 0;

		InfoTable wikiPages = InfoTableInstanceFactory.createInfoTableFromDataShape("WikiPageList");

		try {
			Iterator<Node> iter = this.getAllCollaborationEntries().iterator();

			while (iter.hasNext()) {
				Node nEntry = iter.next();
				ValueCollection values = new ValueCollection();
				// The row ID is the node's numeric ID as a decimal string. parentId may be null,
				// but a node without a "title" property makes getProperty throw.
				values.put("id", new StringPrimitive(Long.toString(nEntry.getId())));
				values.put("parentId", new StringPrimitive((String) nEntry.getProperty("parentId", null)));
				values.put("title", new StringPrimitive((String) nEntry.getProperty("title")));
				wikiPages.addRow(values);
				nItemCount++;
				if (nItemCount >= nMaxItems) {
					break;
				}
			}
		}
		catch (Exception ex) {
			throw new Exception("Unable to load wiki titles: " + ex.getMessage());
		}

		return wikiPages;
	}

	/**
	 * The page must load, or the call fails with not-found. Histories are matched in the index by
	 * this page's ID as entryId together with the history entry type. Each one is loaded and
	 * turned into a row, the rows are sorted, and the table is cut to the limit.
	 */
	public InfoTable getWikiPageHistory(String wikiPageId, Double maxItems) throws Exception {
		WikiPage wikiPage = this.getWikiPageByID(wikiPageId);

		if (wikiPage == null) {
			throw new InvalidRequestException("Wiki Page [" + wikiPageId + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (maxItems == null) {
			maxItems = new Double(500);
		}

		InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);

		WikiHistoryFactory historyFactory = new WikiHistoryFactory();

		NamedValueCollection parameters = new NamedValueCollection();
		parameters.put("entryId", wikiPageId);
		parameters.put("entryType", RelationshipTypes.BrilabexRelationshipTypes.WikiHistory.name());

		// The search returns a HashSet of IDs with no defined order, so rows only get their order
		// from the sort that follows.
		HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(this.getContentIndex(), parameters);

		Iterator<String> iter = searchResults.iterator();

		while (iter.hasNext()) {
			String historyId = iter.next();

			WikiHistory wikiHistory = historyFactory.fromStorage(historyId);

			ValueCollection historyValues = new ValueCollection();
			historyValues.put("timestamp", new DatetimePrimitive(wikiHistory.getTimestamp()));
			historyValues.put("location", new LocationPrimitive(wikiHistory.getLocation()));
			historyValues.put("source", new StringPrimitive(wikiHistory.getSource()));
			historyValues.put("content", new StringPrimitive(wikiHistory.getContent()));
			historyValues.put("id", new StringPrimitive(wikiHistory.getID()));
			historyValues.put("entryId", new StringPrimitive(wikiHistory.getEntryID()));
			wikiHistories.addRow(historyValues);
		}

		// Sort based on timestamp in descending order
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("timestamp", false));
		wikiHistories.sortRows(sorts);

		// With 700 histories and no limit given, the newest 500 are kept.
		wikiHistories.topN(maxItems.intValue()); // Taking topN here because
													// we wanted to sort the
													// InfoTable

		return wikiHistories;
	}

	/**
	 * Uses the same steps as getWikiPageHistory without the entryId filter, so it lists history
	 * entries for every page in this container's index, newest first and capped at the limit (500
	 * by default).
	 */
	public InfoTable getWikiHistory(Double maxItems) throws Exception {
		InfoTable wikiHistories = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);

		if (maxItems == null) {
			maxItems = new Double(500);
		}

		WikiHistoryFactory historyFactory = new WikiHistoryFactory();

		NamedValueCollection parameters = new NamedValueCollection();
		parameters.put("entryType", RelationshipTypes.BrilabexRelationshipTypes.WikiHistory.name());

		HashSet<String> searchResults = IndexUtilities.executeSimpleSearch(this.getContentIndex(), parameters);

		Iterator<String> iter = searchResults.iterator();

		while (iter.hasNext()) {
			String historyId = iter.next();

			WikiHistory wikiHistory = historyFactory.fromStorage(historyId);

			ValueCollection historyValues = new ValueCollection();
			historyValues.put("timestamp", new DatetimePrimitive(wikiHistory.getTimestamp()));
			historyValues.put("location", new LocationPrimitive(wikiHistory.getLocation()));
			historyValues.put("source", new StringPrimitive(wikiHistory.getSource()));
			historyValues.put("content", new StringPrimitive(wikiHistory.getContent()));
			historyValues.put("id", new StringPrimitive(wikiHistory.getID()));
			historyValues.put("entryId", new StringPrimitive(wikiHistory.getEntryID()));
			wikiHistories.addRow(historyValues);
		}

		// Sort based on timestamp in descending order
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("timestamp", false));
		wikiHistories.sortRows(sorts);

		wikiHistories.topN(maxItems.intValue()); // Taking topN here because
													// we wanted to sort the
													// InfoTable

		return wikiHistories;
	}
}
