package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;

import java.util.Map;

/** Stand-in for the host's DataDictionaryUtils: entity DAOs and field types from the data dictionary. */
public class DataDictionaryUtils {

    public static EntityDAO getDaoTryTheOriginal(String entityName, EntityFacade dwfEntityFacade) throws Exception {
        return dwfEntityFacade.getDAOInstance(entityName);
    }

    public static Map<String, FieldMetadata> getFieldsMetadataByName(String entityName) throws Exception {
        throw new UnsupportedOperationException("DataDictionaryUtils.getFieldsMetadataByName(" + entityName
                + "): os tipos dos campos das entidades no dicionário de dados ainda não estão no stand-in do host.");
    }

    public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
        throw new UnsupportedOperationException("DataDictionaryUtils.getFieldMetadata(" + entityName + ", " + fieldName
                + "): os tipos dos campos das entidades no dicionário de dados ainda não estão no stand-in do host.");
    }
}
