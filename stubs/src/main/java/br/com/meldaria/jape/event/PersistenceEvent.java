package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.EntityVO;

/** Stand-in for the host's PersistenceEvent: what a listener is told about a write. */
public class PersistenceEvent {

    private final EntityVO vo;
    private final EntityVO oldVO;
    private final ModifingFields modifingFields;

    /** oldVO and modifingFields: null except on update. */
    public PersistenceEvent(EntityVO vo, EntityVO oldVO, ModifingFields modifingFields) {
        this.vo = vo;
        this.oldVO = oldVO;
        this.modifingFields = modifingFields;
    }

    public EntityVO getVo() {
        return vo;
    }

    public EntityVO getOldVO() {
        return oldVO;
    }

    public ModifingFields getModifingFields() {
        return modifingFields;
    }
}
