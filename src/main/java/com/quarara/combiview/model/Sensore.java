/*
 * Holds a sensor's state flag, check flag, serial code, name and numeric type as public mutable
 * fields.
 */
package com.quarara.combiview.model;

public class Sensore {

    public boolean stato;
    public boolean check;
    public String matricola_sensore;
    public String nome;
    public int tipo;

    {
        // Runs before both constructors, so the no-arg one yields false, empty strings and zero.
        stato = false;
        check = false;
        matricola_sensore = "";
        nome = "";
        tipo = 0;
    }

    public Sensore(){}

    public Sensore(boolean stato, boolean check, String matricola_sensore, String nome, int tipo) {
        this.stato = stato;
        this.check = check;
        this.matricola_sensore = matricola_sensore;
        this.nome = nome;
        this.tipo = tipo;
    }
}
