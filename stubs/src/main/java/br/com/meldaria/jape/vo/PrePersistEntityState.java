package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;

/** Stand-in for the host's PrePersistEntityState: the state of a row a business rule saved. */
public class PrePersistEntityState {

    private final EntityDAO dao;
    private final DynamicVO newVO;

    public PrePersistEntityState(EntityDAO dao, DynamicVO newVO) {
        this.dao = dao;
        this.newVO = newVO;
    }

    public DynamicVO getNewVO() {
        return newVO;
    }

    public EntityDAO getDao() {
        return dao;
    }
}
