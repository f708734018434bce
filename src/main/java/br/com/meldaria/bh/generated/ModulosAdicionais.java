/*
 * Declares an empty package-private class with no fields or methods.
 */
package br.com.meldaria.bh.generated;

class ModulosAdicionais {

}
