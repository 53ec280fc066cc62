package com.valvivan.job.data;

/**
 * Resultado de una operación de la API o del repositorio.
 * A queued result counts as ok: the action was saved locally and is sent when the connection
 * returns.
 */
public class ApiResult<T> {

    public final boolean ok;
    public final T data;
    public final String errorCode;
    public final String errorMessage;
    public final boolean queued;

    private ApiResult(boolean ok, T data, String errorCode, String errorMessage, boolean queued) {
        this.ok = ok;
        this.data = data;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.queued = queued;
    }

    public static <T> ApiResult<T> success(T data) {
        return new ApiResult<>(true, data, null, null, false);
    }

    public static <T> ApiResult<T> fail(String errorCode, String errorMessage) {
        return new ApiResult<>(false, null, errorCode, errorMessage, false);
    }

    /** Guardado sin conexión para enviarlo más tarde. */
    public static <T> ApiResult<T> queued() {
        return new ApiResult<>(true, null, null, null, true);
    }

    /**
     * Text for the user, never null. The result's own message wins; an empty message falls back
     * to a default for the code. Codes that always carry their own message (CONFLICT, DUPLICATE,
     * ...) and unknown codes give "", so the caller can use its own fallback.
     */
    public String friendlyMessage() {
        if (ok) {
            return queued ? "Guardado sin conexión. Se enviará cuando vuelva la conexión." : "";
        }
        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            return errorMessage.trim();
        }
        String code = errorCode == null ? "" : errorCode;
        switch (code) {
            case "NO_CONNECTION":
                return "Sin conexión. Revisa tu internet e inténtalo de nuevo.";
            case "AUTH_REQUIRED":
            case "SUPABASE_AUTH_REQUIRED":
                return "Tu sesión caducó. Vuelve a iniciar sesión.";
            case "INTERNAL_ERROR":
                return "Algo no salió como esperábamos.";
            case "VALIDATION_ERROR":
                return "Revisa los datos e inténtalo de nuevo.";
            case "NOT_FOUND":
                return "No encontramos lo que buscas.";
            case "LOCAL_STORAGE_ERROR":
                return "No se pudo guardar en el teléfono. Libera espacio e inténtalo de nuevo.";
            case "RATE_LIMITED":
                return "Demasiados intentos. Espera un poco y vuelve a intentarlo.";
            case "SUPABASE_KEY_REQUIRED":
                return "La configuración de Supabase no está disponible en esta compilación.";
            case "INVALID_API_URL":
                return "La URL no corresponde al proyecto Supabase configurado.";
            case "DEMO_UNSUPPORTED":
                return "Esta función requiere una sesión conectada.";
            case "FORBIDDEN_ROLE":
                return "No tienes permiso para esta acción.";
            default:
                break;
        }
        if (code.startsWith("HTTP_")) {
            String status = code.substring("HTTP_".length());
            return status.startsWith("5")
                    ? "El servidor no está disponible. Inténtalo más tarde."
                    : "El servidor respondió HTTP " + status + ".";
        }
        return "";
    }
}
