package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

/**
 * Stand-in for the host's CRUDServiceListenerAdapter: the listener the screen's CRUD service calls
 * around loading a record. The default does nothing; a listener overrides what it needs and lists in
 * standAloneColumns the columns it fills itself, which are not read from the record's table.
 */
public class CRUDServiceListenerAdapter {

    protected Collection<String> standAloneColumns;

    public void beforeLoadRecord(DynamicVO vo) throws Exception {
    }
}
