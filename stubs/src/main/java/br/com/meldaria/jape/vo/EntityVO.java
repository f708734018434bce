package br.com.meldaria.jape.vo;

/** Stand-in for the host's EntityVO: the marker type of every value object of an entity. */
public interface EntityVO {
}
