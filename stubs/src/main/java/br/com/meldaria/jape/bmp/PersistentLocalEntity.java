package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.EntityVO;

/** Stand-in for the host's PersistentLocalEntity: one saved row of an entity. */
public interface PersistentLocalEntity {

    EntityVO getValueObject();

    /** Saves the value object's fields to the row. */
    void setValueObject(EntityVO vo) throws Exception;

    /** Deletes the row. */
    void remove() throws Exception;
}
