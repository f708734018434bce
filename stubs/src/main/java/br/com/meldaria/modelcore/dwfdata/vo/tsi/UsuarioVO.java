package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stand-in for the host's typed view of a TSIUSU (Usuario) row: an interface over the row's
 * DynamicVO, obtained through DynamicVO.wrapInterface(UsuarioVO.class); each accessor maps to the
 * column of the same name.
 */
public interface UsuarioVO extends DynamicVO {

    BigDecimal getCODEMP();
}
