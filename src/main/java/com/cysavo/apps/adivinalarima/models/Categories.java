/*
 * Plain holder for one entry of the Remote Config "Categories" array; bandera, competicion and
 * nombre can be read back, while slug has only a setter.
 */
package com.cysavo.apps.adivinalarima.models;

/**
 * One entry of the Remote Config "Categories" array.
 */
public class Categories {

    private String bandera;
    private String competicion;
    private String nombre;
    private String slug;

    /**
     * Empty constructor: all four fields stay null until their setters are called.
     */
    public Categories() {
    }

    public String getBandera() {
        return bandera;
    }

    public void setBandera(String bandera) {
        this.bandera = bandera;
    }

    public String getCompeticion() {
        return competicion;
    }

    public void setCompeticion(String competicion) {
        this.competicion = competicion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
