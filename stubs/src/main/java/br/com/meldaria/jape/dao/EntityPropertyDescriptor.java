package br.com.meldaria.jape.dao;

/** Stand-in for the host's EntityPropertyDescriptor: describes one field of an entity. */
public class EntityPropertyDescriptor {

    private final Campo campo;

    public EntityPropertyDescriptor(String nome) {
        this.campo = new Campo(nome);
    }

    public Campo getField() {
        return campo;
    }

    public static class Campo {

        private final String nome;

        public Campo(String nome) {
            this.nome = nome;
        }

        public String getName() {
            return nome;
        }
    }
}
