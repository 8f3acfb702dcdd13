/*
 * Holder for one level of a Remote Config "Levels<n>" array; each of the six fields is set on its
 * own, and mc is the only one this class lets callers read back.
 */
package com.cysavo.apps.adivinalarima.models;

/**
 * One level of a Remote Config "Levels<n>" array.
 */
public class Levels {

    private String audio;
    private String competicion;
    private String logro;
    private String mc;
    private String respuesta;
    private String video;

    /**
     * Every field stays null until its setter is called.
     */
    public Levels() {
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setCompeticion(String competicion) {
        this.competicion = competicion;
    }

    public void setLogro(String logro) {
        this.logro = logro;
    }

    public String getMc() {
        return mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }

    public void setRespuesta(String respuesta) {
        this.respuesta = respuesta;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
