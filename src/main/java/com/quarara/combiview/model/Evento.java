/*
 * Holds one event record (date, name, matricola, type) whose natural order is chronological by
 * date.
 */
package com.quarara.combiview.model;

import java.util.Date;

public class Evento implements Comparable<Evento> {

    public Date data;
    public String nome = "";
    public String matricola ="";
    public String tipo;

    @Override
    public int compareTo(Evento evento) {
        // Either branch returns the date comparison, so order rests on data alone, earlier first.
        if(data.equals(evento.data))
        return data.compareTo(evento.data);
        return data.compareTo(evento.data);
    }

    {
        data = new Date();
        tipo = "";
    }

    public Evento(){}

    public Evento( String matricola, String nome, Date data, String tipo) {
        this.data = new Date();
        this.nome = nome;
        this.matricola = matricola;
        this.data = data;
        this.tipo = tipo;
    }


}
