package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.yes.mid.mysqls.processselect.RelationBetweenSubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a query plan: a sub-query and the relations that bind it to earlier results.
 */
public class OneQuery {
	SubQuery subQuery;
	List<RelationBetweenSubQuery> relations;

	public void addRelation(RelationBetweenSubQuery relation) {
		if (relations == null)
			relations = new ArrayList<RelationBetweenSubQuery>();
		relations.add(relation);
	}

	public SubQuery getSubQuery() {
		return subQuery;
	}

	public List<RelationBetweenSubQuery> getRelations() {
		return relations;
	}
}
