package com.cysavo.apps.adivinalarima.models;

/**
 * One entry of the Remote Config "Achievements" array: key is what the claimed list stores,
 * clave the preference key that holds the progress, meta the goal and monedas the reward.
 */
public class Achievements {

    private String key;
    private String clave;
    private String icono;
    private int meta;
    private int monedas;
    private String nombre;

    public Achievements() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    public int getMeta() {
        return meta;
    }

    public void setMeta(int meta) {
        this.meta = meta;
    }

    public int getMonedas() {
        return monedas;
    }

    public void setMonedas(int monedas) {
        this.monedas = monedas;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
