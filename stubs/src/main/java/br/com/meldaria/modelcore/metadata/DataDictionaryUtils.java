package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dicionario.MetadadosTabela;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's DataDictionaryUtils: entity DAOs and field types from the data
 * dictionary (entity -> table) and the table's columns in the database.
 */
public class DataDictionaryUtils {

    public static EntityDAO getDaoTryTheOriginal(String entityName, EntityFacade dwfEntityFacade) throws Exception {
        return dwfEntityFacade.getDAOInstance(entityName);
    }

    /** The entity's fields by name (upper case), in column order. */
    public static Map<String, FieldMetadata> getFieldsMetadataByName(String entityName) throws Exception {
        Map<String, FieldMetadata> campos = new LinkedHashMap<String, FieldMetadata>();
        for (MetadadosTabela.Coluna c : MetadadosTabela.daEntidade(entityName).getColunas()) {
            campos.put(c.getNome(), FieldMetadata.daColuna(c));
        }
        return campos;
    }

    /** The field's metadata; fails when the entity has no such field. */
    public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
        MetadadosTabela.Coluna c = MetadadosTabela.daEntidade(entityName).getColuna(fieldName);
        if (c == null) {
            throw new Exception("Campo " + fieldName + " não existe na entidade " + entityName);
        }
        return FieldMetadata.daColuna(c);
    }
}
