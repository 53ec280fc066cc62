package com.valvivan.job.data;

/** Recibe el resultado de una operación del repositorio en el hilo principal. */
@FunctionalInterface
public interface ApiCallback<T> {
    void onResult(ApiResult<T> result);
}
