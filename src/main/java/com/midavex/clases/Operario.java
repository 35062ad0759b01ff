/*
 * Holds one worker's data: an id, a name, an ID document number, a department, contact details, a
 * photo stored as text and a PIN. It turns that data into database ContentValues and into a
 * display string. The constructors fill different subsets of the fields, so any field may be left
 * null or zero.
 */
package com.midavex.clases;

import android.content.ContentValues;

public class Operario {
    public Operario(long id, String nombre, String dni, String departamento, String foto, String pin) {
        this.id = id;
        this.nombre = nombre;
        this.dni = dni;
        this.departamento = departamento;
        this.foto = foto;
        this.pin = pin;
    }

    public Operario(String nombre, String dni) {
        this.nombre = nombre;
        this.dni = dni;
    }

    public Operario(long id) {
        this.id = id;
    }

    private long id;
    private String nombre;
    private String email;
    private String telefono;
    private String dni;
    private String departamento;
    private String foto;
    private String pin;

    public Operario() {

    }

    public long getId() {
        return id;
    }

    /**
     * The boxed Long is unboxed into the primitive field.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String name) {
        this.nombre = name;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getDepartamento() {

        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public String getPin() {
        return this.pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * This overloads equals for an Operario argument rather than overriding Object.equals, so
     * collections and Object-typed calls do not use it. Email and telephone are not compared.
     */
    public Boolean equals(Operario o) {
        if (this.id == o.getId() && this.nombre.equals(o.getNombre()) && this.foto.equals(o.getFoto()) && this.dni.equals(o.getDni()) && this.departamento.equals(o.getDepartamento()) && this.pin.equals(o.getPin()))
            return true;
        return false;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    /**
     * Only an id above zero and non-null fields are written. For example, an Operario built with
     * just a name and a dni yields two columns, nombre and dni.
     */
    public ContentValues getValues() {
        ContentValues contentValues = new ContentValues();
        if (id > 0)
            contentValues.put("id", this.id);
        if (nombre != null)
            contentValues.put("nombre", this.nombre);
        if (dni != null)
            contentValues.put("dni", this.dni);
        if (departamento != null)
            contentValues.put("departamento", this.departamento);
        if (telefono != null)
            contentValues.put("telefono", this.telefono);
        if (email != null)
            contentValues.put("email", this.email);
        if (foto != null)
            contentValues.put("foto", this.foto);
        if (pin != null)
            contentValues.put("pin", this.pin);
        return contentValues;
    }

    public String toString() {
        String out = nombre + " - " + dni + " - " + departamento + " - " + telefono + " - " + email + " - ";
        // A photo equal to "-3" appends -3. Any other photo appends a fixed text instead of the
        // photo data.
        if (!foto.equals("-3")) {
            out += "foto descargadA";
        }
        else {
            out += -3;
        }
        return out;
    }
}
