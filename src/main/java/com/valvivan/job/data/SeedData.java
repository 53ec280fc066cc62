/*
 * Builds the in-memory demo content for the job app: public offers spread over Cuban provinces, a
 * demo company's own offers in three states, two welcome notifications and applicants to that
 * company's offers. Each public method creates new objects and a new ArrayList on every call,
 * filling public fields directly, so a caller can change what it receives without affecting later
 * calls. Four private helpers (loc, pay, perks, dates) fill groups of related Job fields so each
 * offer reads as one block. Some values are copied by hand between methods: ids, titles, places
 * and match scores in notifications and applications must track the offers they point at.
 */
package com.valvivan.job.data;

import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.Job;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ofertas de demostración en Cuba (locales, provincia + municipio).
 */
public final class SeedData {

    /**
     * Private and empty, so the class is used only through its static members and no instance is
     * ever created.
     */
    private SeedData() {}

    /** Categorías de oficios. */
    public static final String[] CATEGORIES = {
            "Tecnología", "Salud y cuidado", "Gastronomía", "Construcción", "Educación", "Turismo",
            "Servicios", "Comercio", "Transporte", "Administración", "Belleza", "Reparación",
            "Agricultura"
    };

    /** Id de la empresa demo: el de sus ofertas, las que crea y su perfil. */
    public static final String DEMO_COMPANY_ID = "demo-company";

    /**
     * Sets the five location fields together. The province name comes from a CubaCatalog lookup on
     * the province code, and the municipality code from a lookup on the province code plus the
     * municipality name, so what those two fields hold depends on how CubaCatalog resolves these
     * exact strings. The locality text is stored as given, with no check.
     */
    private static void loc(Job j, String provCode, String muni, String loc) {
        j.provinceCode = provCode;
        j.provinceName = CubaCatalog.provinceName(provCode);
        j.municipalityName = muni;
        j.municipalityCode = CubaCatalog.municipalityCode(provCode, muni);
        j.locality = loc;
    }

    /**
     * Stores a salary range and its period code as given, with no ordering check. The bounds are
     * boxed Integer so an offer can pass null for both, as the 'a_convenir' offer does. Every call
     * in this class passes a min no greater than its max, for example 6000 to 8500 for a
     * 'quincenal' period.
     */
    private static void pay(Job j, Integer min, Integer max, String period) {
        j.salaryMin = min;
        j.salaryMax = max;
        j.salaryPeriod = period;
    }

    /**
     * Sets the four perk flags in a fixed order: food, transport, accommodation, tips. For example
     * perks(j, true, false, true, false) turns on food and accommodation only, as the farm offer
     * does. Offers that never call this keep whatever values Job starts with for these flags.
     */
    private static void perks(Job j, boolean food, boolean transport, boolean housing, boolean tips) {
        j.includesFood = food;
        j.includesTransport = transport;
        j.includesAccommodation = housing;
        j.includesTips = tips;
    }

    /**
     * Gives an offer one timestamp for published, created and updated, so every public offer built
     * through here looks unedited since it was posted. The offset goes straight to
     * TextUtils.daysAgoIso, which is called again each time jobs() runs rather than being stored
     * once.
     */
    private static void dates(Job j, int daysAgo) {
        j.publishedAt = TextUtils.daysAgoIso(daysAgo);
        j.createdAt = j.publishedAt;
        j.updatedAt = j.publishedAt;
    }

    /**
     * Returns 25 public offers in a fixed order. Each offer is one block: construct it with an id,
     * a title, a company name and a place label, then set location, flags, pay, perks, texts,
     * scores and dates, then append it. The numbered block comments do not match the id strings
     * (block 12 is demo-p1), so lookups should use the ids.
     */
    public static List<Job> jobs() {
        List<Job> list = new ArrayList<>();
        // One variable is reused for every offer. Each block must assign a new Job before touching
        // j, or it would overwrite fields of the offer already added to the list.
        Job j;

        // 1) Gastronomía — La Habana
        j = new Job("demo-j1", "Cocinero/a de línea", "Restaurante El Jardín", "Vedado, La Habana");
        // The municipality and the province code both go through CubaCatalog, while 'Vedado' is
        // kept only as the free locality text.
        loc(j, "HAB", "Plaza de la Revolución", "Vedado");
        // Set per offer; several offers below set it false, so the demo has both verified and
        // unverified employers.
        j.companyVerified = true;
        // Every category string set in this class matches an entry of CATEGORIES exactly, accents
        // and case included, so renaming an entry means renaming the matching category values here
        // too.
        j.category = "Gastronomía";
        // workMode and contractType hold lowercase ASCII codes with underscores, not display text.
        // The modes used in this class are presencial, hibrido, remoto and por_zonas; the contract
        // types are tiempo_completo, por_proyecto, medio_tiempo and temporal.
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        // For example, this offer advertises 12000 to 18000 for the 'mensual' period. The bounds
        // are plain integers, and no currency is set on the Job here.
        pay(j, 12000, 18000, "mensual");
        // Food and tips are on, transport and accommodation off, matching the 'Almuerzo incluido'
        // and 'Propinas compartidas' benefit texts. The flags and the benefit list are kept in
        // step by hand.
        perks(j, true, false, false, true);
        j.contactHours = "9:00–17:00";
        // All parts are string literals, so Java joins them into one constant at compile time. The
        // + only splits a long line.
        j.description = "Buscamos un cocinero o cocinera de línea para nuestro restaurante en el Vedado. "
                + "Trabajarás en un equipo cercano y con mucho cariño por la cocina cubana e internacional. "
                + "Turnos organizados y almuerzo incluido.";
        // Arrays.asList returns a fixed-size list backed by its arguments: set works, but add or
        // remove throws UnsupportedOperationException, so code that grows or shrinks these lists
        // must copy them first.
        j.responsibilities = Arrays.asList("Preparar platos de la carta con calidad y puntualidad",
                "Mantener limpia y ordenada tu estación de trabajo",
                "Colaborar con el equipo de cocina en el servicio diario");
        j.requirements = Arrays.asList("Experiencia mínima de 2 años en cocina",
                "Conocimiento de cocina cubana", "Carnet de salud vigente");
        j.benefits = Arrays.asList("Almuerzo incluido", "Propinas compartidas", "Dos días libres a la semana");
        // Repeats the years written in the requirement text above ('mínima de 2 años'). Nothing
        // derives one from the other, so change both together.
        j.experienceMin = 2;
        // A fixed literal, not computed. Across jobs() the scores run from 57 to 92.
        j.matchScore = 86;
        // In this class a contactPhone is set exactly when whatsappEnabled is set true. One offer
        // sets the flag false explicitly, and the rest leave both fields untouched.
        j.whatsappEnabled = true;
        j.contactPhone = "+5355550100";
        // Zero days back is the smallest offset. Offsets in jobs() run from 0 to 7, which gives
        // the list a spread of posting ages.
        dates(j, 0);
        // Insertion order is the order callers receive; nothing here sorts by date, score or
        // salary.
        list.add(j);

        // 2) Tecnología — La Habana (híbrido)
        j = new Job("demo-j2", "Desarrollador Android (Java)", "TecnoHabana", "Miramar, La Habana");
        loc(j, "HAB", "Playa", "Miramar");
        j.companyVerified = true;
        j.category = "Tecnología";
        // A hybrid offer still gets a full location through loc, unlike the remote offer further
        // down.
        j.workMode = "hibrido";
        j.contractType = "tiempo_completo";
        pay(j, 25000, 40000, "mensual");
        j.contactHours = "9:00–18:00";
        j.description = "Únete a nuestro equipo de desarrollo móvil. Construimos aplicaciones Android en Java "
                + "para clientes locales, con buenas prácticas, diseño cuidado y un ambiente de trabajo tranquilo y profesional.";
        j.responsibilities = Arrays.asList("Desarrollar y mantener apps Android en Java",
                "Colaborar con diseño para lograr interfaces elegantes",
                "Participar en revisiones de código y planificación");
        j.requirements = Arrays.asList("Java y Android SDK (3 años o más)",
                "Experiencia con REST y SQLite", "Git y trabajo en equipo");
        j.benefits = Arrays.asList("Horario flexible", "Formación continua", "Equipo de trabajo proporcionado");
        j.experienceMin = 3;
        // The highest matchScore in jobs().
        j.matchScore = 92;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355551234";
        dates(j, 1);
        list.add(j);

        // 3) Salud — La Habana (presencial)
        j = new Job("demo-j3", "Enfermero/a general", "Clínica Santa Fe", "Santa Fe, La Habana");
        loc(j, "HAB", "Playa", "Santa Fe");
        j.companyVerified = true;
        j.category = "Salud y cuidado";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 15000, 22000, "mensual");
        j.contactHours = "8:00–16:00";
        j.description = "Clínica privada en Santa Fe busca enfermero o enfermera general para atención ambulatoria. "
                + "Valoramos el trato humano, la calma y el cuidado de cada paciente.";
        j.responsibilities = Arrays.asList("Atención y seguimiento de pacientes ambulatorios",
                "Administración de tratamientos según indicación médica",
                "Registro cuidadoso de la historia clínica");
        j.requirements = Arrays.asList("Título de enfermería", "Experiencia mínima de 1 año",
                "Trato amable y vocación de servicio");
        j.benefits = Arrays.asList("Seguro de salud", "Capacitación pagada", "Guardias rotativas justas");
        j.experienceMin = 1;
        j.matchScore = 74;
        // The only offer that sets whatsappEnabled false explicitly; it sets no contactPhone
        // either.
        j.whatsappEnabled = false;
        dates(j, 1);
        list.add(j);

        // 4) Construcción — La Habana (por proyecto)
        j = new Job("demo-j4", "Albañil oficial de primera", "Constructora Caribe", "Playa, La Habana");
        // The place label passed to the constructor says 'Playa' while the locality is 'Siboney'.
        // The label is a separate text and is not built from the location fields.
        loc(j, "HAB", "Playa", "Siboney");
        j.companyVerified = false;
        j.category = "Construcción";
        j.workMode = "presencial";
        // The contract type and the pay period both use 'por_proyecto', so the 18000 to 28000
        // range is per project, not per month.
        j.contractType = "por_proyecto";
        pay(j, 18000, 28000, "por_proyecto");
        // Only transport is on, matching the 'Transporte a la obra' benefit.
        perks(j, false, true, false, false);
        j.contactHours = "7:00–15:00";
        j.description = "Obra residencial en Playa necesita albañiles oficiales de primera. "
                + "Trabajo por proyecto de 6 meses, con posibilidad de continuar en la siguiente fase.";
        j.responsibilities = Arrays.asList("Levantamiento de muros y acabados",
                "Lectura de planos sencillos", "Cumplimiento de normas de seguridad");
        j.requirements = Arrays.asList("Experiencia mínima de 3 años",
                "Herramientas propias básicas", "Disponibilidad inmediata");
        j.benefits = Arrays.asList("Transporte a la obra", "Pago quincenal puntual",
                "Equipos de protección incluidos");
        j.experienceMin = 3;
        j.matchScore = 68;
        dates(j, 2);
        list.add(j);

        // 5) Educación — La Habana (medio tiempo)
        j = new Job("demo-j5", "Profesor/a de inglés", "Academia Bright", "Centro Habana, La Habana");
        loc(j, "HAB", "Centro Habana", "Barrio Chino");
        j.companyVerified = true;
        j.category = "Educación";
        j.workMode = "hibrido";
        j.contractType = "medio_tiempo";
        pay(j, 10000, 16000, "mensual");
        j.contactHours = "14:00–20:00";
        j.description = "Academia de idiomas busca profesor o profesora de inglés para grupos de adultos y "
                + "adolescentes. Clases amenas, grupos reducidos y material preparado.";
        j.responsibilities = Arrays.asList("Impartir clases de inglés (niveles A2-B2)",
                "Preparar actividades y evaluaciones", "Seguimiento del progreso de cada alumno");
        j.requirements = Arrays.asList("Nivel C1 de inglés o superior", "Experiencia docente de 1 año",
                "Paciencia y buena comunicación");
        j.benefits = Arrays.asList("Horario de tarde", "Material didáctico incluido", "Ambiente familiar");
        j.experienceMin = 1;
        j.matchScore = 81;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355559876";
        dates(j, 2);
        list.add(j);

        // 6) Turismo — La Habana (bilingüe)
        j = new Job("demo-j6", "Recepcionista bilingüe", "Hotel Vista Mar", "Miramar, La Habana");
        loc(j, "HAB", "Playa", "Miramar");
        j.companyVerified = true;
        j.category = "Turismo";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 14000, 20000, "mensual");
        perks(j, true, false, false, true);
        j.contactHours = "9:00–17:00";
        j.description = "Hotel boutique en Miramar busca recepcionista bilingüe (español-inglés) para dar la "
                + "bienvenida a nuestros huéspedes con calidez y profesionalidad.";
        j.responsibilities = Arrays.asList("Atención y registro de huéspedes",
                "Gestión de reservas y llamadas", "Coordinación con housekeeping y restaurante");
        j.requirements = Arrays.asList("Inglés fluido", "Experiencia en atención al cliente",
                "Buena presencia y trato cordial");
        j.benefits = Arrays.asList("Uniforme incluido", "Comidas en turno", "Propinas");
        j.experienceMin = 1;
        j.matchScore = 77;
        // Set only on the two bilingual reception offers; every other offer leaves languages as
        // Job initializes it.
        j.languages = Arrays.asList("Español", "Inglés");
        dates(j, 3);
        list.add(j);

        // 7) Servicios — La Habana (por zonas)
        j = new Job("demo-j7", "Electricista residencial", "ServiHogar", "Marianao, La Habana");
        loc(j, "HAB", "Marianao", "Los Quemados");
        j.companyVerified = false;
        j.category = "Servicios";
        // A route-based mode, but the Marianao location is still filled in through loc.
        j.workMode = "por_zonas";
        j.contractType = "tiempo_completo";
        // Both bounds are null with period 'a_convenir'. This is the only offer in the class
        // without a numeric salary, so anything reading salaryMin or salaryMax sees null here.
        pay(j, null, null, "a_convenir");
        perks(j, false, true, false, false);
        j.contactHours = "8:00–18:00";
        j.description = "Empresa de servicios del hogar busca electricista para instalaciones y reparaciones "
                + "en viviendas de La Habana. Rutas organizadas por zonas y vehículo de empresa.";
        j.responsibilities = Arrays.asList("Instalaciones eléctricas en viviendas",
                "Diagnóstico y reparación de averías", "Atención amable al cliente en su hogar");
        j.requirements = Arrays.asList("Experiencia mínima de 2 años", "Licencia de conducir (deseable)",
                "Conocimientos de seguridad eléctrica");
        j.benefits = Arrays.asList("Vehículo de empresa", "Herramientas proporcionadas", "Bonos por servicio");
        j.experienceMin = 2;
        j.matchScore = 63;
        dates(j, 3);
        list.add(j);

        // 9) Transporte — La Habana (por zonas)
        j = new Job("demo-j9", "Chofer repartidor", "Distribuidora Rápido", "Boyeros, La Habana");
        loc(j, "HAB", "Boyeros", "Calabazar");
        j.companyVerified = true;
        j.category = "Transporte";
        j.workMode = "por_zonas";
        j.contractType = "tiempo_completo";
        pay(j, 16000, 24000, "mensual");
        perks(j, false, true, false, false);
        j.contactHours = "7:00–16:00";
        j.description = "Reparto de mercancías en La Habana con rutas fijas y camión de empresa. "
                + "Buscamos choferes responsables que conozcan la ciudad.";
        j.responsibilities = Arrays.asList("Reparto diario por rutas asignadas",
                "Entrega y cobro con orden", "Cuidado del vehículo asignado");
        j.requirements = Arrays.asList("Licencia de conducción vigente", "Conocimiento de La Habana",
                "Experiencia de 2 años");
        j.benefits = Arrays.asList("Combustible incluido", "Pago por ruta extra", "Seguro del vehículo");
        j.experienceMin = 2;
        j.matchScore = 71;
        dates(j, 5);
        list.add(j);

        // 10) Administración — La Habana (oficina)
        j = new Job("demo-j10", "Asistente administrativo/a", "Consultora Prisma", "Plaza, La Habana");
        loc(j, "HAB", "Plaza de la Revolución", "Nuevo Vedado");
        j.companyVerified = true;
        j.category = "Administración";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 13000, 19000, "mensual");
        j.contactHours = "9:00–17:00";
        j.description = "Consultora en Plaza busca asistente administrativo para gestión de agenda, documentos "
                + "y atención a clientes. Ambiente de oficina tranquilo y ordenado.";
        j.responsibilities = Arrays.asList("Gestión de agenda y correspondencia",
                "Archivo y control de documentos", "Atención telefónica y presencial");
        j.requirements = Arrays.asList("Manejo de Office y correo", "Organización y discreción",
                "Experiencia de 1 año");
        j.benefits = Arrays.asList("Horario de oficina", "Capacitación en gestión", "Café y merienda incluidos");
        j.experienceMin = 1;
        j.matchScore = 79;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355552222";
        dates(j, 5);
        list.add(j);

        // 11) Tecnología — remoto
        j = new Job("demo-j11", "Diseñador/a gráfico/a", "Estudio Kroma", "Remoto");
        // The remote offer skips loc. The three province and municipality fields are set to empty
        // strings directly, so no CubaCatalog lookup runs, and municipalityCode and locality keep
        // whatever Job assigns them.
        j.provinceCode = "";
        j.provinceName = "";
        j.municipalityName = "";
        j.companyVerified = true;
        j.category = "Tecnología";
        // The only 'remoto' offer; its place label is 'Remoto' rather than a city.
        j.workMode = "remoto";
        j.contractType = "por_proyecto";
        pay(j, 20000, 35000, "por_proyecto");
        j.contactHours = "10:00–18:00";
        j.description = "Estudio de diseño busca diseñador gráfico para identidad visual y redes sociales. "
                + "Trabaja desde casa con un equipo creativo y proyectos bonitos.";
        j.responsibilities = Arrays.asList("Diseño de piezas para redes y marca",
                "Propuestas de identidad visual", "Entrega puntual de archivos finales");
        j.requirements = Arrays.asList("Portafolio de diseño", "Illustrator y Photoshop",
                "Buen gusto por la tipografía");
        j.benefits = Arrays.asList("100% remoto", "Proyectos variados", "Pago por proyecto sin demoras");
        j.experienceMin = 2;
        j.matchScore = 88;
        dates(j, 6);
        list.add(j);

        // 12) Turismo — Pinar del Río (guía local)
        j = new Job("demo-p1", "Guía de turismo rural", "Viñales Aventura", "Viñales, Pinar del Río");
        // Offers outside the capital use other province codes in loc and other id prefixes
        // (demo-p, demo-c, demo-o, demo-ij), but the block shape is the same.
        loc(j, "PRI", "Viñales", "Valle de Viñales");
        j.companyVerified = true;
        j.category = "Turismo";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 14000, 20000, "mensual");
        perks(j, true, false, false, true);
        j.contactHours = "8:00–17:00";
        j.description = "Acompaña a visitantes por el Valle de Viñales: senderos, mogotes y la vida del campo. "
                + "Buscamos a alguien que conozca la zona y disfrute contando su historia.";
        j.responsibilities = Arrays.asList("Guiar grupos por senderos y miradores",
                "Explicar la naturaleza y la cultura local", "Cuidar la seguridad del grupo");
        j.requirements = Arrays.asList("Conocimiento del Valle de Viñales", "Inglés básico (deseable)",
                "Buena condición física");
        j.benefits = Arrays.asList("Almuerzo incluido", "Propinas", "Equipo de excursión");
        j.experienceMin = 1;
        j.matchScore = 72;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355553311";
        dates(j, 1);
        list.add(j);

        // 13) Servicios — Artemisa (Mariel)
        j = new Job("demo-p2", "Operario/a de almacén", "Logística Mariel", "Mariel, Artemisa");
        loc(j, "ART", "Mariel", "Zona Especial de Desarrollo");
        j.companyVerified = true;
        j.category = "Servicios";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        // Paid per 'quincenal' period, 6000 to 8500. Periods are stored as codes and the amounts
        // are not converted to a common period, so comparing raw figures across offers mixes
        // units.
        pay(j, 6000, 8500, "quincenal");
        perks(j, false, true, false, false);
        j.contactHours = "7:00–15:00";
        j.description = "Almacén logístico en Mariel busca operarios para recepción, orden y despacho de "
                + "mercancías. Trabajo por turnos con transporte desde Artemisa.";
        j.responsibilities = Arrays.asList("Recepción y revisión de mercancías",
                "Orden y control de inventario", "Preparación de pedidos para despacho");
        j.requirements = Arrays.asList("Experiencia en almacén (deseable)", "Puntualidad y orden",
                "Disponibilidad para turnos");
        j.benefits = Arrays.asList("Transporte incluido", "Pago quincenal puntual", "Uniforme y equipos");
        // Zero years for an entry-level offer, matching a requirement text that only says
        // 'deseable'. The store offer further down does the same.
        j.experienceMin = 0;
        j.matchScore = 65;
        dates(j, 2);
        list.add(j);

        // 14) Agricultura — Mayabeque
        j = new Job("demo-p3", "Técnico/a agrícola", "Finca La Esperanza", "Güines, Mayabeque");
        // Another non-capital province code. Güines and La Catalina reach loc as the municipality
        // and the locality.
        loc(j, "MAY", "Güines", "La Catalina");
        j.companyVerified = false;
        j.category = "Agricultura";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 10000, 15000, "mensual");
        // Food and accommodation are on, the two perks this farm's benefit texts describe.
        perks(j, true, false, true, false);
        j.contactHours = "6:00–14:00";
        j.description = "Finca familiar en Güines busca técnico agrícola para cultivos de viandas y hortalizas. "
                + "Alojamiento en la finca y comida incluida.";
        j.responsibilities = Arrays.asList("Siembra y cuidado de cultivos", "Riego y control de plagas",
                "Cosecha y selección de productos");
        j.requirements = Arrays.asList("Experiencia en trabajo agrícola", "Conocimiento de cultivos de la zona",
                "Vivir cerca o aceptar alojamiento");
        j.benefits = Arrays.asList("Alojamiento en la finca", "Comida incluida", "Productos de la finca");
        j.experienceMin = 2;
        j.matchScore = 58;
        dates(j, 3);
        list.add(j);

        // 15) Turismo — Matanzas
        j = new Job("demo-p4", "Animador/a turístico/a", "Hotel Sol Varadero", "Varadero, Matanzas");
        // The place label says Varadero, while loc receives 'Cárdenas' as the municipality and
        // 'Varadero' as the locality, so the catalog code comes from Cárdenas.
        loc(j, "MAT", "Cárdenas", "Varadero");
        j.companyVerified = true;
        j.category = "Turismo";
        j.workMode = "presencial";
        // A 'temporal' contract paid monthly. The perks include food, accommodation and tips, but
        // not transport.
        j.contractType = "temporal";
        pay(j, 16000, 24000, "mensual");
        perks(j, true, false, true, true);
        j.contactHours = "9:00–18:00";
        j.description = "Hotel en Varadero busca animador turístico para actividades de playa y espectáculos "
                + "nocturnos. Temporada alta, con alojamiento y comidas.";
        j.responsibilities = Arrays.asList("Organizar actividades recreativas",
                "Animar espectáculos y juegos", "Atender a los huéspedes con alegría");
        j.requirements = Arrays.asList("Energía y carisma", "Inglés o francés básico",
                "Experiencia en animación (deseable)");
        j.benefits = Arrays.asList("Alojamiento y comidas", "Propinas", "Uniforme incluido");
        j.experienceMin = 1;
        j.matchScore = 78;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355554412";
        dates(j, 0);
        list.add(j);

        // 16) Reparación — Cienfuegos
        j = new Job("demo-c1", "Soldador/a", "Taller Cienfuegos", "Cienfuegos");
        loc(j, "CFG", "Cienfuegos", "Punta Gorda");
        j.companyVerified = false;
        j.category = "Reparación";
        j.workMode = "presencial";
        j.contractType = "por_proyecto";
        pay(j, 20000, 30000, "por_proyecto");
        j.contactHours = "8:00–16:00";
        j.description = "Taller de estructuras metálicas busca soldador para proyectos de rejas, techos y "
                + "portones. Pago por proyecto terminado, sin demoras.";
        j.responsibilities = Arrays.asList("Soldadura de estructuras metálicas",
                "Lectura de medidas y planos sencillos", "Acabado y pintura de piezas");
        j.requirements = Arrays.asList("Experiencia mínima de 2 años", "Soldadura eléctrica y autógena",
                "Equipos propios (deseable)");
        j.benefits = Arrays.asList("Pago por proyecto", "Materiales incluidos", "Horario flexible");
        j.experienceMin = 2;
        j.matchScore = 66;
        dates(j, 4);
        list.add(j);

        // 17) Salud — Villa Clara (cuidado en el hogar)
        j = new Job("demo-c2", "Cuidador/a de adulto mayor", "Hogar Santa Clara", "Santa Clara, Villa Clara");
        loc(j, "VCL", "Santa Clara", "Reparto Escambray");
        j.companyVerified = true;
        j.category = "Salud y cuidado";
        j.workMode = "presencial";
        j.contractType = "temporal";
        // Paid per day, 800 to 1200. These are the smallest salaryMin and salaryMax in jobs()
        // because of the daily period, so sorting by raw salaryMin would put this offer first.
        pay(j, 800, 1200, "diario");
        perks(j, true, false, false, false);
        j.contactHours = "8:00–20:00";
        j.description = "Familia en Santa Clara busca cuidador o cuidadora para adulto mayor, con paciencia y "
                + "cariño. Jornadas diurnas, pago por jornada.";
        j.responsibilities = Arrays.asList("Acompañamiento y conversación",
                "Ayuda con alimentos y medicamentos", "Paseos cortos y cuidado diario");
        j.requirements = Arrays.asList("Experiencia cuidando adultos mayores", "Paciencia y trato humano",
                "Referencias (deseable)");
        j.benefits = Arrays.asList("Comida en jornada", "Pago diario puntual", "Descanso semanal");
        j.experienceMin = 1;
        j.matchScore = 70;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355555523";
        dates(j, 2);
        list.add(j);

        // 18) Comercio — Sancti Spíritus (artesanía)
        j = new Job("demo-c3", "Artesano/a de cerámica", "Taller Trinidad", "Trinidad, Sancti Spíritus");
        loc(j, "SSP", "Trinidad", "Centro histórico");
        j.companyVerified = false;
        j.category = "Comercio";
        j.workMode = "presencial";
        j.contractType = "por_proyecto";
        pay(j, 15000, 25000, "por_proyecto");
        j.contactHours = "9:00–17:00";
        j.description = "Taller de cerámica en Trinidad busca artesano para piezas decorativas y souvenirs. "
                + "Trabajo por encargo, con venta directa al turismo.";
        j.responsibilities = Arrays.asList("Modelado y pintado de cerámica",
                "Horneado y acabado de piezas", "Atención a visitantes del taller");
        j.requirements = Arrays.asList("Experiencia en cerámica", "Buen ojo para el detalle",
                "Creatividad");
        j.benefits = Arrays.asList("Comisión por venta", "Materiales del taller", "Horario propio");
        j.experienceMin = 2;
        j.matchScore = 61;
        dates(j, 6);
        list.add(j);

        // 19) Turismo — Ciego de Ávila (Cayo Coco, bilingüe)
        j = new Job("demo-c4", "Recepcionista de hotel", "Hotel Cayo Coco", "Morón, Ciego de Ávila");
        loc(j, "CAV", "Morón", "Cayo Coco");
        j.companyVerified = true;
        j.category = "Turismo";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 15000, 22000, "mensual");
        // All four perk flags true: the only offer in jobs() with every perk on.
        perks(j, true, true, true, true);
        j.contactHours = "8:00–16:00";
        j.description = "Hotel en Cayo Coco busca recepcionista con inglés para turnos rotativos. "
                + "Transporte desde Morón, alojamiento y comidas incluidos.";
        j.responsibilities = Arrays.asList("Registro y atención de huéspedes", "Gestión de reservas",
                "Coordinación con servicios del hotel");
        j.requirements = Arrays.asList("Inglés fluido", "Experiencia en hotelería (deseable)",
                "Trato cordial");
        j.benefits = Arrays.asList("Transporte, alojamiento y comidas", "Propinas", "Uniforme incluido");
        j.experienceMin = 1;
        j.matchScore = 76;
        j.languages = Arrays.asList("Español", "Inglés");
        dates(j, 1);
        list.add(j);

        // 20) Reparación — Camagüey
        j = new Job("demo-c5", "Mecánico/a de taller", "Taller Camagüey", "Camagüey");
        loc(j, "CAM", "Camagüey", "Reparto La Vigía");
        j.companyVerified = false;
        j.category = "Reparación";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 18000, 26000, "mensual");
        j.contactHours = "8:00–17:00";
        j.description = "Taller mecánico en Camagüey busca mecánico para mantenimiento y reparación de autos. "
                + "Clientes fijos y trabajo estable.";
        j.responsibilities = Arrays.asList("Diagnóstico de averías", "Mantenimiento y reparación",
                "Pruebas de funcionamiento");
        j.requirements = Arrays.asList("Experiencia mínima de 3 años", "Conocimiento de motores diésel y gasolina",
                "Herramientas propias (deseable)");
        j.benefits = Arrays.asList("Bono por trabajo terminado", "Herramientas del taller", "Horario fijo");
        j.experienceMin = 3;
        j.matchScore = 69;
        dates(j, 5);
        list.add(j);

        // 21) Comercio — Las Tunas (tienda)
        j = new Job("demo-o1", "Vendedor/a de tienda", "Comercial Las Tunas", "Las Tunas");
        loc(j, "LTU", "Las Tunas", "Centro");
        j.companyVerified = false;
        j.category = "Comercio";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        // Weekly pay, 3000 to 4500, with only the tips flag on. The commission named in the
        // benefits exists only as text.
        pay(j, 3000, 4500, "semanal");
        perks(j, false, false, false, true);
        j.contactHours = "9:00–18:00";
        j.description = "Tienda de variedades en Las Tunas busca vendedor o vendedora con buen trato y ganas "
                + "de atender a los vecinos. Pago semanal más comisión por ventas.";
        j.responsibilities = Arrays.asList("Atención al cliente en tienda", "Cobro y control de stock",
                "Orden y limpieza del local");
        j.requirements = Arrays.asList("Experiencia en ventas (deseable)", "Honestidad y puntualidad",
                "Vivir cerca del centro");
        j.benefits = Arrays.asList("Comisión por ventas", "Descuento en tienda", "Domingos libres");
        j.experienceMin = 0;
        // The lowest matchScore in jobs().
        j.matchScore = 57;
        dates(j, 3);
        list.add(j);

        // 22) Gastronomía — Holguín
        j = new Job("demo-o2", "Cocinero/a", "Restaurante Holguín", "Holguín");
        loc(j, "HOL", "Holguín", "Centro");
        j.companyVerified = true;
        j.category = "Gastronomía";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 12000, 18000, "mensual");
        perks(j, true, false, false, true);
        j.contactHours = "9:00–17:00";
        j.description = "Restaurante familiar en Holguín busca cocinero o cocinera para cocina cubana y criolla. "
                + "Ambiente cercano y turnos organizados.";
        j.responsibilities = Arrays.asList("Preparación de platos de la carta", "Control de insumos y frescura",
                "Limpieza de la cocina");
        j.requirements = Arrays.asList("Experiencia mínima de 2 años", "Cocina cubana", "Carnet de salud vigente");
        j.benefits = Arrays.asList("Almuerzo incluido", "Propinas compartidas", "Un día libre semanal");
        j.experienceMin = 2;
        j.matchScore = 73;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355556634";
        dates(j, 2);
        list.add(j);

        // 23) Transporte — Granma (Bayamo, por zonas)
        j = new Job("demo-o3", "Chofer de camión", "Transporte Granma", "Bayamo, Granma");
        loc(j, "GRA", "Bayamo", "Reparto Siboney");
        j.companyVerified = true;
        j.category = "Transporte";
        j.workMode = "por_zonas";
        j.contractType = "tiempo_completo";
        pay(j, 20000, 30000, "mensual");
        perks(j, false, true, false, false);
        j.contactHours = "6:00–15:00";
        j.description = "Transporte de mercancías por Granma y Oriente con camión de empresa. Rutas por zonas, "
                + "con viáticos y descanso entre viajes.";
        j.responsibilities = Arrays.asList("Transporte por rutas asignadas", "Entrega con orden y puntualidad",
                "Revisión básica del vehículo");
        j.requirements = Arrays.asList("Licencia de conducción (categoría C)", "Experiencia de 3 años",
                "Conocimiento de Oriente");
        j.benefits = Arrays.asList("Viáticos por viaje", "Combustible incluido", "Seguro del vehículo");
        j.experienceMin = 3;
        j.matchScore = 71;
        dates(j, 4);
        list.add(j);

        // 24) Belleza — Santiago de Cuba
        j = new Job("demo-o4", "Estilista", "Salón Santiago", "Santiago de Cuba");
        loc(j, "SCU", "Santiago de Cuba", "Vista Alegre");
        j.companyVerified = false;
        j.category = "Belleza";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        // Another daily-pay offer, 1000 to 1800 per 'diario' period, with tips on.
        pay(j, 1000, 1800, "diario");
        perks(j, false, false, false, true);
        j.contactHours = "9:00–19:00";
        j.description = "Salón de belleza en Vista Alegre busca estilista para cortes, color y peinados. "
                + "Clientela fija, pago diario más propinas.";
        j.responsibilities = Arrays.asList("Cortes y peinados", "Color y tratamientos",
                "Atención cercana al cliente");
        j.requirements = Arrays.asList("Experiencia en peluquería", "Buen gusto y trato amable",
                "Portafolio o referencias (deseable)");
        j.benefits = Arrays.asList("Propinas diarias", "Productos del salón", "Horario flexible");
        j.experienceMin = 1;
        j.matchScore = 64;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355557745";
        dates(j, 1);
        list.add(j);

        // 25) Educación — Guantánamo (clases, tarde)
        j = new Job("demo-o5", "Profesor/a de música", "Escuela Guantánamo", "Guantánamo");
        loc(j, "GUA", "Guantánamo", "Centro");
        j.companyVerified = true;
        j.category = "Educación";
        j.workMode = "presencial";
        j.contractType = "medio_tiempo";
        pay(j, 9000, 14000, "mensual");
        j.contactHours = "14:00–18:00";
        j.description = "Escuela de arte en Guantánamo busca profesor o profesora de música para niños y jóvenes. "
                + "Clases de instrumento y canto, en un ambiente alegre.";
        j.responsibilities = Arrays.asList("Clases de música para niños y jóvenes",
                "Preparación de presentaciones", "Seguimiento del progreso de cada alumno");
        j.requirements = Arrays.asList("Formación musical", "Experiencia docente (deseable)",
                "Paciencia y cariño con los niños");
        j.benefits = Arrays.asList("Horario de tarde", "Instrumentos de la escuela", "Ambiente familiar");
        j.experienceMin = 1;
        j.matchScore = 67;
        // Seven days back: the oldest posting in jobs().
        dates(j, 7);
        list.add(j);

        // 26) Servicios — Isla de la Juventud (Nueva Gerona)
        j = new Job("demo-ij", "Técnico/a de mantenimiento", "Hotel Isla", "Isla de la Juventud");
        loc(j, "IJ", "Isla de la Juventud", "Nueva Gerona");
        j.companyVerified = true;
        j.category = "Servicios";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 16000, 22000, "mensual");
        // Food, transport and accommodation are on and tips are off, matching the three benefit
        // texts.
        perks(j, true, true, true, false);
        j.contactHours = "8:00–16:00";
        j.description = "Hotel en Nueva Gerona busca técnico de mantenimiento para electricidad, plomería y "
                + "equipos. Alojamiento, comidas y transporte incluidos.";
        j.responsibilities = Arrays.asList("Mantenimiento preventivo de instalaciones",
                "Reparaciones de electricidad y plomería", "Atención de averías urgentes");
        j.requirements = Arrays.asList("Experiencia mínima de 2 años",
                "Conocimientos de electricidad y plomería", "Disponibilidad para guardias");
        j.benefits = Arrays.asList("Alojamiento y comidas", "Transporte incluido", "Uniforme y herramientas");
        j.experienceMin = 2;
        j.matchScore = 75;
        j.whatsappEnabled = true;
        j.contactPhone = "+5355558856";
        dates(j, 0);
        list.add(j);

        // Returns the mutable ArrayList; the caller may add, remove or reorder offers without
        // affecting the next call.
        return list;
    }

    /**
     * Ofertas de ejemplo para el panel de una empresa: una publicada, un borrador
     * y una pausada.
     */
    public static List<Job> myCompanyJobs() {
        // Builds the demo company's own offers, one for each status used here: 'published',
        // 'draft' and 'paused'. Each sets companyId to DEMO_COMPANY_ID, which the offers in jobs()
        // never do, and uses a 'demo-my' id that demoCandidates refers to. Timestamps are written
        // inline rather than through dates(), because the three offers need different patterns.
        List<Job> list = new ArrayList<>();
        Job j;

        j = new Job("demo-my1", "Cocinero/a de línea", "Mi Empresa Demo", "Vedado, La Habana");
        // Links the offer to the demo company; demoCandidates attaches three applications to this
        // id.
        j.companyId = DEMO_COMPANY_ID;
        loc(j, "HAB", "Plaza de la Revolución", "Vedado");
        j.companyVerified = true;
        j.category = "Gastronomía";
        j.workMode = "presencial";
        j.contractType = "tiempo_completo";
        pay(j, 12000, 18000, "mensual");
        perks(j, true, false, false, true);
        j.contactHours = "9:00–17:00";
        j.description = "Borrador de ejemplo: cocina de línea para restaurante en el Vedado.";
        // A published offer: publishedAt is two days back and is copied to createdAt and
        // updatedAt, the same pattern dates() applies.
        j.status = "published";
        j.publishedAt = TextUtils.daysAgoIso(2);
        j.createdAt = j.publishedAt;
        j.updatedAt = j.publishedAt;
        list.add(j);

        j = new Job("demo-my2", "Mesero/a turno mañana", "Mi Empresa Demo", "Vedado, La Habana");
        j.companyId = DEMO_COMPANY_ID;
        loc(j, "HAB", "Plaza de la Revolución", "Vedado");
        j.companyVerified = true;
        j.category = "Gastronomía";
        j.workMode = "presencial";
        j.contractType = "medio_tiempo";
        pay(j, 8000, 12000, "mensual");
        // Only tips is on, and this draft sets no contactHours.
        perks(j, false, false, false, true);
        j.description = "Borrador guardado: mesero para turnos de mañana.";
        // The draft gets no publishedAt here; only createdAt and updatedAt are set, both one day
        // back, so a posting date shown for it is whatever Job leaves in that field.
        j.status = "draft";
        j.createdAt = TextUtils.daysAgoIso(1);
        j.updatedAt = j.createdAt;
        list.add(j);

        j = new Job("demo-my3", "Ayudante de cocina", "Mi Empresa Demo", "Vedado, La Habana");
        j.companyId = DEMO_COMPANY_ID;
        loc(j, "HAB", "Plaza de la Revolución", "Vedado");
        j.companyVerified = true;
        j.category = "Gastronomía";
        j.workMode = "presencial";
        j.contractType = "temporal";
        pay(j, 9000, 11000, "mensual");
        j.description = "Oferta pausada de ejemplo.";
        // The paused offer was published 12 days back and updated one day back. It is the only
        // company offer whose updatedAt differs from its createdAt.
        j.status = "paused";
        j.publishedAt = TextUtils.daysAgoIso(12);
        j.createdAt = j.publishedAt;
        j.updatedAt = TextUtils.daysAgoIso(1);
        list.add(j);

        return list;
    }

    /** Notificaciones de bienvenida para quien recién entra. */
    public static List<AppNotification> welcomeNotifications() {
        // Builds two notifications, both unread and stamped with offset 0. A new list is built on
        // every call, so marking one read changes only the caller's copy.
        List<AppNotification> list = new ArrayList<>();

        AppNotification n = new AppNotification();
        n.notificationId = "demo-n1";
        // The route joins a 'job/' prefix with the same id held in entityId, so both must change
        // if that offer's id changes.
        n.type = "new_relevant_job";
        n.title = "Nueva oferta que combina contigo";
        // The title, company and 92 score are repeated as literals from offer demo-j2, not read
        // from that Job, so editing the offer in jobs() leaves this text unchanged.
        n.body = "Desarrollador Android (Java) en TecnoHabana · 92% de coincidencia";
        n.entityId = "demo-j2";
        n.route = "job/demo-j2";
        n.read = false;
        n.createdAt = TextUtils.daysAgoIso(0);
        list.add(n);

        n = new AppNotification();
        n.notificationId = "demo-n2";
        // This notification routes to 'profile' rather than to an offer, and its entityId is an
        // empty string because it refers to no entity.
        n.type = "saved_search_digest";
        n.title = "Bienvenido a ValviVan";
        n.body = "Completa tu perfil para recibir ofertas que realmente combinen contigo.";
        n.entityId = "";
        n.route = "profile";
        n.read = false;
        n.createdAt = TextUtils.daysAgoIso(0);
        list.add(n);

        return list;
    }

    /**
     * Candidatos ficticios para la demo del panel de la empresa (postulantes a las
     * ofertas demo).
     */
    public static List<Application> demoCandidates() {
        // Builds four applications: three to demo-my1, one to demo-my3 and none to the draft
        // demo-my2. The job title, place label, province, municipality and work mode are copied as
        // literals from myCompanyJobs rather than read from those Job objects, so changing an
        // offer there means updating the matching fields here.
        List<Application> list = new ArrayList<>();
        Application a;

        a = new Application();
        // Several assignments share each line. The application ids demo-a1 to demo-a4 and the
        // worker ids demo-w1 to demo-w4 are each used once in this list.
        a.applicationId = "demo-a1"; a.jobId = "demo-my1"; a.workerId = "demo-w1";
        a.jobTitle = "Cocinero/a de línea"; a.jobCity = "Vedado, La Habana";
        a.jobProvinceName = "La Habana"; a.jobMunicipalityName = "Plaza de la Revolución";
        a.jobWorkMode = "presencial";
        a.workerName = "María González"; a.workerHeadline = "Cocinera con 5 años de experiencia";
        a.workerCity = "Vedado, La Habana"; a.workerProvinceName = "La Habana";
        a.workerMunicipalityName = "Plaza de la Revolución";
        a.workerSkills = Arrays.asList("Cocina cubana", "Repostería", "Gestión de cocina");
        // The applicant's score for this offer is a literal; across the four it runs from 64 to
        // 91. hasCv is true for two of the four.
        a.workerExperienceYears = 5; a.matchScore = 91; a.hasCv = true;
        // The status codes used are 'reviewing', 'sent' and 'interview'. This one was created one
        // day back and not updated since, so updatedAt equals createdAt.
        a.status = "reviewing"; a.createdAt = TextUtils.daysAgoIso(1);
        a.updatedAt = a.createdAt;
        list.add(a);

        a = new Application();
        a.applicationId = "demo-a2"; a.jobId = "demo-my1"; a.workerId = "demo-w2";
        a.jobTitle = "Cocinero/a de línea"; a.jobCity = "Vedado, La Habana";
        a.jobProvinceName = "La Habana"; a.jobMunicipalityName = "Plaza de la Revolución";
        a.jobWorkMode = "presencial";
        a.workerName = "Carlos Pérez"; a.workerHeadline = "Cocinero de línea";
        a.workerCity = "Plaza, La Habana"; a.workerProvinceName = "La Habana";
        a.workerMunicipalityName = "Plaza de la Revolución";
        a.workerSkills = Arrays.asList("Cocina internacional", "Parrilla");
        a.workerExperienceYears = 3; a.matchScore = 78; a.hasCv = false;
        // Offset 0 makes this the newest application.
        a.status = "sent"; a.createdAt = TextUtils.daysAgoIso(0);
        a.updatedAt = a.createdAt;
        list.add(a);

        a = new Application();
        a.applicationId = "demo-a3"; a.jobId = "demo-my1"; a.workerId = "demo-w3";
        a.jobTitle = "Cocinero/a de línea"; a.jobCity = "Vedado, La Habana";
        a.jobProvinceName = "La Habana"; a.jobMunicipalityName = "Plaza de la Revolución";
        a.jobWorkMode = "presencial";
        a.workerName = "Ana Rodríguez"; a.workerHeadline = "Ayudante de cocina, en formación";
        a.workerCity = "Centro Habana, La Habana"; a.workerProvinceName = "La Habana";
        a.workerMunicipalityName = "Centro Habana";
        a.workerSkills = Arrays.asList("Cocina cubana", "Limpieza y orden");
        a.workerExperienceYears = 1; a.matchScore = 64; a.hasCv = false;
        // The only application whose updatedAt (offset 0) is later than its createdAt (offset 2).
        a.status = "interview"; a.createdAt = TextUtils.daysAgoIso(2);
        a.updatedAt = TextUtils.daysAgoIso(0);
        list.add(a);

        a = new Application();
        // Applies to the paused offer; the application records no status of its own for that
        // offer.
        a.applicationId = "demo-a4"; a.jobId = "demo-my3"; a.workerId = "demo-w4";
        a.jobTitle = "Ayudante de cocina"; a.jobCity = "Vedado, La Habana";
        a.jobProvinceName = "La Habana"; a.jobMunicipalityName = "Plaza de la Revolución";
        a.jobWorkMode = "presencial";
        a.workerName = "Luis Martínez"; a.workerHeadline = "Ayudante de cocina";
        a.workerCity = "Marianao, La Habana"; a.workerProvinceName = "La Habana";
        a.workerMunicipalityName = "Marianao";
        a.workerSkills = Arrays.asList("Cocina", "Almacén");
        a.workerExperienceYears = 2; a.matchScore = 72; a.hasCv = true;
        a.status = "sent"; a.createdAt = TextUtils.daysAgoIso(3);
        a.updatedAt = a.createdAt;
        list.add(a);

        // Returns a new mutable list. Nothing here adds these applications to any Job object, so
        // the link is only the jobId string.
        return list;
    }
}
