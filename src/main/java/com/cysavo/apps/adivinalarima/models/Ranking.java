/*
 * Mutable record for one player's row in a ranking list, filled field by field through setters and
 * read back by the code that sorts and displays players. String fields start null and int fields
 * start at 0. A row built without some setter calls therefore counts as zero on those numbers when
 * sorted.
 */
package com.cysavo.apps.adivinalarima.models;

/**
 * One player of a ranking list. The crown getters return int, as Comparator.comparingInt sorts by
 * them.
 */
public class Ranking {

    /**
     * key tells rows apart; nothing here checks that it is set or unique.
     */
    private String key;
    private String nombre;
    private String imagen;
    private String bandera;
    /**
     * fecha is kept as the text it was given; this class never parses it.
     */
    private String fecha;
    private int monedas;
    /**
     * The field's underscore is kept in its accessors, getNiveles_completados and
     * setNiveles_completados, so code that finds accessors by name must use that spelling.
     */
    private int niveles_completados;
    private int nivelesConPistas;
    private int nivelesSinPistas;
    /**
     * Three separate crown totals, so one list can be ordered by any of them without recomputing;
     * each getter returns the stored value as it is.
     */
    private int coronasAnteriores;
    private int coronasActuales;
    private int coronasGlobales;
    /**
     * segundos holds a whole number of seconds; fractions cannot be stored.
     */
    private int segundos;
    /**
     * The three podium counts are independent ints: no setter keeps them consistent with each
     * other or with the crown totals.
     */
    private int podioOro;
    private int podioPlata;
    private int podioBronce;

    public Ranking() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getBandera() {
        return bandera;
    }

    public void setBandera(String bandera) {
        this.bandera = bandera;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public int getMonedas() {
        return monedas;
    }

    public void setMonedas(int monedas) {
        this.monedas = monedas;
    }

    public int getNiveles_completados() {
        return niveles_completados;
    }

    public void setNiveles_completados(int niveles_completados) {
        this.niveles_completados = niveles_completados;
    }

    public int getNivelesConPistas() {
        return nivelesConPistas;
    }

    public void setNivelesConPistas(int nivelesConPistas) {
        this.nivelesConPistas = nivelesConPistas;
    }

    public int getNivelesSinPistas() {
        return nivelesSinPistas;
    }

    public void setNivelesSinPistas(int nivelesSinPistas) {
        this.nivelesSinPistas = nivelesSinPistas;
    }

    public int getCoronasAnteriores() {
        return coronasAnteriores;
    }

    public void setCoronasAnteriores(int coronasAnteriores) {
        this.coronasAnteriores = coronasAnteriores;
    }

    public int getCoronasActuales() {
        return coronasActuales;
    }

    public void setCoronasActuales(int coronasActuales) {
        this.coronasActuales = coronasActuales;
    }

    public int getCoronasGlobales() {
        return coronasGlobales;
    }

    public void setCoronasGlobales(int coronasGlobales) {
        this.coronasGlobales = coronasGlobales;
    }

    public int getSegundos() {
        return segundos;
    }

    public void setSegundos(int segundos) {
        this.segundos = segundos;
    }

    public int getPodioOro() {
        return podioOro;
    }

    public void setPodioOro(int podioOro) {
        this.podioOro = podioOro;
    }

    public int getPodioPlata() {
        return podioPlata;
    }

    public void setPodioPlata(int podioPlata) {
        this.podioPlata = podioPlata;
    }

    public int getPodioBronce() {
        return podioBronce;
    }

    public void setPodioBronce(int podioBronce) {
        this.podioBronce = podioBronce;
    }
}
