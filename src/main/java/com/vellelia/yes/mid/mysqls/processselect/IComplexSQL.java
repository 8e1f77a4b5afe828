package com.vellelia.yes.mid.mysqls.processselect;

/**
 * Marker of a SELECT split over several databases: SubQuerys (one select) or Unions.
 */
public interface IComplexSQL {
}
