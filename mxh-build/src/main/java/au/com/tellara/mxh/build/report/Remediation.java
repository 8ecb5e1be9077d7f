/*
 * Maps each finding kind, a lower-case hyphenated string, to one fixed remediation row: the owner
 * group that acts, the action text, the closure test text, where that test reads from and how it
 * is answered. All rows sit in one immutable table that is built once, when the class is first
 * initialised, and nothing changes it afterwards. Callers list kinds with kinds, probe one with
 * knows, and resolve it with forKind, which throws rather than returning an empty row. The three
 * nested enums only label a row: nothing here evaluates a Check or opens a ReadFrom source, so
 * what a label sets off is up to whoever reads the row.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;

import java.util.Map;
import java.util.Set;

/**
 * Who has to do something about a finding, what they have to do, and how anyone knows that it is
 * done.
 *
 * <p>Every row names the authority its closure test reads from and how that test is answered.
 * A kind without a row is an error rather than a blank line.
 */
public record Remediation(Owner owner, String action, String closureTest, ReadFrom readFrom, Check check) {

    /**
     * Groups the rows by who has to act. Each constant carries a display label and a one-sentence
     * scope, both fixed at construction and read back through label() and scope(). The constant's
     * name() is separate from its label, so editing a label's text changes what a report shows but
     * not which constant a row in BY_KIND refers to.
     */
    public enum Owner {

        /**
         * Owns rows whose fix is a code, script or report-design change: the three report data-set
         * and parameter rows, class-removed, method-removed, attribute-removed,
         * launchpoint-binding-absent, the type, length, scale, required and persistence changes,
         * relationship-removed, target-class-reference, config-class-removed and code-pattern.
         */
        DEVELOPER("Customisation developer", "Java, automation scripts — anything that is compiled or executed"),
        /**
         * Owns rows answered in the product's own configuration rather than in code: screen
         * controls, properties and bindings, expression and configuration rows, domains and
         * synonyms, integration channels, cron instances, system properties, security restrictions
         * and grants, and the mobile application rows.
         */
        CONFIGURER("Application Designer / configuration", "screens, domains, object structures — changed in the product, not in code"),
        /**
         * Owns the rows where a column or object may have to be carried into the target database:
         * attribute-absent, object-missing, object-removed, local-extension,
         * local-extension-object and config-local-extension. Their actions are a decision to
         * re-create or to retire whatever uses it.
         */
        DBA("Database / migration", "data that has to move or be re-applied before cutover"),
        /**
         * Owns rows whose answer has to be read off the target system itself, such as add-on
         * collisions, shipped-graph relationship paths, product scope and the source-level checks.
         * Four report rows close with TARGET_EXECUTION_PASSED; every other row routed here closes
         * with ON_THE_SYSTEM.
         */
        PARTNER("Partner, against the target system", "a question mxh cannot answer from the customer's export alone");

        /**
         * Heading text a report shows for this owner group, for example "Database / migration" for
         * DBA.
         */
        private final String label;
        /**
         * One sentence telling the owner what kind of work its rows hold; read only through
         * scope().
         */
        private final String scope;

        /**
         * Stores both strings as given, with no null or blank check; all four constants pass
         * non-empty literals, so a new constant has to do the same to keep report headings
         * populated.
         */
        Owner(String label, String scope) {
            this.label = label;
            this.scope = scope;
        }

        /**
         * Returns the stored heading unchanged; for DEVELOPER that is "Customisation developer".
         */
        public String label() {
            return label;
        }

        /**
         * What this owner will find when it opens these rows.
         */
        public String scope() {
            // Returns the stored scope sentence; for CONFIGURER it says the change is made in the
            // product, not in code.
            return scope;
        }
    }

    /**
     * Where the closure test reads from.
     */
    public enum ReadFrom {

        /**
         * Set on rows whose closure depends on the customer's own dictionary or definitions:
         * attribute-absent, the local-extension rows, local-vendor-collision, the type, length,
         * scale, required and persistence changes, class-differs, the config-attribute and
         * config-object rows, maf-local-extension, screen-field-local-extension and both
         * source-level rows.
         */
        CUSTOMER_DICTIONARY,

        /**
         * Set on every other row, including all report rows, removed classes, methods and
         * relationships, most screen rows and the add-on collision rows. Source and Check are
         * chosen independently per row: ATTRIBUTE_PRESENT_OR_OPEN_QUESTION, for one, appears with
         * both sources, so a new row has to set each deliberately.
         */
        SHIPPED_EVIDENCE
    }

    /**
     * How the closure test is answered.
     */
    public enum Check {

        /**
         * Used only by class-removed, whose closure text asks for a compile against the target
         * library with no unresolved import.
         */
        TYPE_UNREFERENCED,

        /**
         * Used only by method-removed: the class survives, so the closure text asks that each
         * cited line either stop calling the member or call its replacement.
         */
        TYPE_REFERENCE_OR_OPEN_QUESTION,

        /**
         * Used only by attribute-removed. Its closure text needs both halves: the maxattribute
         * query on the target returns no row, and no cited site still references the column.
         */
        ATTRIBUTE_GONE_AND_UNUSED,

        /**
         * Used only by object-removed, which reads from SHIPPED_EVIDENCE; object-missing and
         * local-extension-object close with OBJECT_PRESENT_OR_UNUSED instead.
         */
        OBJECT_GONE_AND_UNUSED,

        /**
         * Used only by relationship-removed: no maxrelationship row on the target and no cited
         * site traversing it.
         */
        RELATIONSHIP_GONE_AND_UNUSED,

        /**
         * Used by attribute-absent and local-extension, both owned by DBA. Either outcome closes
         * the row: the attribute exists on the target with the expected type, length and required
         * flag, or every cited site stops using it, with whichever happened recorded.
         */
        ATTRIBUTE_PRESENT_OR_UNUSED,

        /**
         * Used by launchpoint-binding-absent, config-attribute-missing, config-local-extension and
         * maf-attribute-missing, which between them span both sources and the DEVELOPER,
         * CONFIGURER and DBA owners. The closure text for most of them accepts either a
         * maxattribute row on the target or a re-pointed binding that has run there once.
         */
        ATTRIBUTE_PRESENT_OR_OPEN_QUESTION,

        /**
         * Used by object-missing and local-extension-object: the maxobject query returns a row on
         * the target, or no customisation references the object.
         */
        OBJECT_PRESENT_OR_UNUSED,

        /**
         * Used by config-removed and config-changed, both CONFIGURER rows. Configuration is
         * resolved by name, so their closure text asks for each cited site to be read against the
         * target's own row and recorded.
         */
        CONFIG_UNREFERENCED_OR_OPEN_QUESTION,

        /**
         * Used by six CONFIGURER rows on SHIPPED_EVIDENCE: screen-property-unknown,
         * screen-inputmode-unknown, screen-field-missing, screen-path-field-missing,
         * maf-element-unknown and maf-property-unknown. The shipped-graph variant of
         * screen-path-field-missing does not use this; it closes with ON_THE_SYSTEM under PARTNER.
         */
        SCREEN_CLEAN,

        /**
         * Used by maf-local-extension and screen-field-local-extension, both on
         * CUSTOMER_DICTIONARY. Their closure text sets an order: first a maxattribute row on the
         * upgraded system, then the page or screen shown with the field populated.
         */
        ATTRIBUTE_PRESENT_THEN_ON_THE_SYSTEM,

        /**
         * The most common check: the row closes only on something observed on the target, such as
         * a page rendered, a job run or a query answered, rather than on anything derived from the
         * exports.
         */
        ON_THE_SYSTEM,

        /**
         * Used by the seven report rows, whose closure text asks for the report to run on the
         * target build with its parameters supplied and produce output with no unresolved object,
         * field, library or query error.
         */
        TARGET_EXECUTION_PASSED
    }

    /**
     * One row per finding kind, keyed by the exact, case-sensitive kind string, so "Class-Removed"
     * does not find "class-removed". Map.ofEntries rejects duplicate keys and null keys or values
     * while the class initialises, so a repeated kind string stops the class from loading at all,
     * instead of one row silently replacing another. The result is unmodifiable. Placeholders such
     * as <object>, <attribute>, <parent>, <relationship> and <application> in the closure text are
     * returned as they stand; nothing here fills them in. A kind and its shipped-graph variant are
     * separate rows with their own owner and check: launchpoint-binding-absent is DEVELOPER with
     * ATTRIBUTE_PRESENT_OR_OPEN_QUESTION, its shipped-graph variant PARTNER with ON_THE_SYSTEM.
     */
    private static final Map<String, Remediation> BY_KIND = Map.ofEntries(
            Map.entry("screen-field-designer-context", new Remediation(
                    Owner.CONFIGURER,
                    "Confirm the bean's runtime object and any customer or add-on attribute on the target. The versioned rule establishes a corroborated static designer context only; do not change the screen solely because the stock dictionary lacks this field.",
                    "The runtime binding and attribute have been verified on the target, and the screen renders the expected value, or the control has been deliberately retired.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("birt-object-missing", new Remediation(
                    Owner.DEVELOPER,
                    "Change the data set before cutover. The object it reads does not exist at the target, so the data set cannot open there; point it at the replacement object or retire the report.",
                    "The report executes on the target build with its parameters supplied and produces output with no unresolved object, field, library or query error.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("birt-attribute-missing", new Remediation(
                    Owner.DEVELOPER,
                    "Change the data set's SQL before cutover. The column is gone at the target and the query fails on its first run; select the replacement column or drop it from the design.",
                    "The report executes on the target build with its parameters supplied and produces output with no unresolved object, field, library or query error.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("birt-parameter-unbound", new Remediation(
                    Owner.DEVELOPER,
                    "Declare the parameter in the design (scalar-parameter) and register it in Report Administration so REPORTPARAM carries it, or remove the binding from the script.",
                    "The report executes on the target build with every bound parameter supplied and produces output with no binding error.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("birt-library-unresolved", new Remediation(
                    Owner.PARTNER,
                    "Confirm the report library is present on the target's report server (Report Administration → libraries) and import it with the design if it is the customer's own.",
                    "The report executes on the target build and loads every included library; a missing library fails the run before any data set opens.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("birt-scripted-query", new Remediation(
                    Owner.PARTNER,
                    "Run the report on the target with representative parameters. The SQL is built at run time, so static reading cannot prove it; the run is the evidence.",
                    "The report executes on the target build with its parameters supplied and produces output with no query error.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("birt-script-review", new Remediation(
                    Owner.PARTNER,
                    "Read the cited constructs against the target: database functions against its database type, hostnames and paths against its topology, Java classes against its compiled API. Then run the report there.",
                    "The report executes on the target build and produces output; each cited construct has either run or been removed.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("birt-sql-unresolved", new Remediation(
                    Owner.PARTNER,
                    "Place the unresolved token: a function, a derived column or a column of a table the query lists under another name. Then run the report on the target.",
                    "The report executes on the target build with its parameters supplied and produces output with no unresolved field error.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TARGET_EXECUTION_PASSED)),
            Map.entry("domain-value-target-witness", new Remediation(
                    Owner.PARTNER,
                    "Compare the intended customer's internal synonym values and component configuration with the lab witness before changing aliases.",
                    "The internal value exists in the intended target domain and its consumers accept the customer alias.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("screen-owner-unresolved", new Remediation(
                    Owner.PARTNER,
                    "Acme resolves the exact control, datasource, relationship and bean owner using source and target evidence before assigning customer changes.",
                    "The exact control resolves to a named owner and attribute, then renders with the expected value on the composed target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("screen-field-target-witness", new Remediation(
                    Owner.PARTNER,
                    "Confirm the intended add-on composition and the named field on the customer's target; retain the screen when the binding is valid.",
                    "The field exists at the exact owner on the customer's target and the affected control renders correctly.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("product-scope", new Remediation(
                    Owner.PARTNER,
                    "Identify the IBM or vendor component and compare its source and intended target definitions. Route confirmed customisations to their actual owner.",
                    "Product ownership and target component versions are recorded, with conflicting definitions resolved or accepted explicitly.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("target-class-reference", new Remediation(
                    Owner.DEVELOPER,
                    "Confirm the deployed cron provider and intended active instances; execute the required job on the target before replacing it.",
                    "The provider loads and the required cron instance completes successfully on the intended target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("target-presence-review", new Remediation(
                    Owner.PARTNER,
                    "Reconcile the removal with the live target definition and intended products before changing customer code or data.",
                    "The customer target definition and affected dependency are verified on the intended product composition.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("class-removed", new Remediation(
                    Owner.DEVELOPER,
                    "Replace the reference. The type does not exist at the target, so the customisation will not compile; find the supported equivalent or remove the dependency.",
                    "The customisation compiles against the target's `businessobjects.jar` with no unresolved import.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TYPE_UNREFERENCED)),
            Map.entry("method-removed", new Remediation(
                    Owner.DEVELOPER,
                    "Check each cited site. The class survives but this member does not, so a call compiles today and fails at the target.",
                    "The customisation compiles against the target's `businessobjects.jar`, and the cited lines either no longer call the member or call its replacement.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.TYPE_REFERENCE_OR_OPEN_QUESTION)),
            Map.entry("attribute-removed", new Remediation(
                    Owner.DEVELOPER,
                    "Change every cited site before cutover. The column is gone at the target: a read throws and a write fails.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the target returns no row, and no cited site references it.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ATTRIBUTE_GONE_AND_UNUSED)),
            Map.entry("attribute-absent", new Remediation(
                    Owner.DBA,
                    "Decide whether to re-apply it. A column on their system and not in the target base is usually theirs — a local customisation or an add-on the target install does not carry — and re-applying it is a database change, not a code change.",
                    "Either the attribute exists on the target with the same type, length and required flag, or every cited site has been changed to stop using it. One or the other, recorded.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ATTRIBUTE_PRESENT_OR_UNUSED)),
            Map.entry("config-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Check the target system for it, and re-create it there or drop the dependency. Configuration is reached by name: nothing fails at build time, so a name that stops existing fails the first time the code runs.",
                    "The named row exists on the target system, or no cited site references it. One or the other, recorded.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.CONFIG_UNREFERENCED_OR_OPEN_QUESTION)),
            Map.entry("config-changed", new Remediation(
                    Owner.CONFIGURER,
                    "Read the cited sites against the new definition. The name still resolves, so nothing breaks loudly — what changed is what it does.",
                    "Each cited site has been read against the target system's own row and either changed or recorded as unaffected, with the reason.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.CONFIG_UNREFERENCED_OR_OPEN_QUESTION)),
            Map.entry("object-missing", new Remediation(
                    Owner.DBA,
                    "Decide whether the object is re-created at the target or the code that uses it retired.",
                    "`select 1 from maxobject where objectname = <object>` on the target returns a row, or no customisation references the object.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.OBJECT_PRESENT_OR_UNUSED)),
            Map.entry("local-extension", new Remediation(
                    Owner.DBA,
                    "Decide whether to carry it forward. It is your own field, not part of IBM's dictionary at either release, so its absence at the target is not release evidence — re-applying it is a database change, not a code change.",
                    "Either the attribute exists on the target with the type, length and required flag your code expects, or every cited site has been changed to stop using it. One or the other, recorded.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ATTRIBUTE_PRESENT_OR_UNUSED)),
            Map.entry("local-extension-object", new Remediation(
                    Owner.DBA,
                    "Decide whether to re-create the object at the target. It is your own object, not part of IBM's dictionary at either release, so its absence is not release evidence.",
                    "`select 1 from maxobject where objectname = <object>` on the target returns a row, or no customisation references the object.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.OBJECT_PRESENT_OR_UNUSED)),
            Map.entry("local-vendor-collision", new Remediation(
                    Owner.PARTNER,
                    "Your own field and a target-defined attribute now share a name. Establish which definition the target system will carry before anything is written against either.",
                    "`select maxtype, length from maxattribute where objectname = <object> and attributename = <attribute>` on the target returns one row, and it is the one your customisation assumes.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("launchpoint-binding-absent", new Remediation(
                    Owner.DEVELOPER,
                    "Re-point or retire the launch point. The script itself still compiles — what is gone is the column the trigger fires on, so nothing fails at build time and the automation simply stops running, or throws on the first event.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the target returns a row, or the launch point has been re-pointed at one that exists and fired once on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ATTRIBUTE_PRESENT_OR_OPEN_QUESTION)),
            Map.entry("launchpoint-binding-absent-shipped-graph", new Remediation(
                    Owner.PARTNER,
                    "Confirm the relationship first, then act. The binding reaches its column through a relationship path, and at least one hop on that path was read from IBM's shipped graph because the supplied MAXRELATIONSHIP export does not define it — so the object at the end of it is an assumption about the install. If their own definition agrees, the column is gone and the developer re-points or retires the launch point; if it does not, the binding lands elsewhere and this does not apply.",
                    "`select child from maxrelationship where parent = <parent> and name = <relationship>` on the target returns the object this finding assumed, and then either the column exists on it or the launch point has been re-pointed. Both halves recorded.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("object-removed", new Remediation(
                    Owner.DBA,
                    "Retire the dependent feature or migrate it to the supported target capability. For Anywhere objects, decide the mobile transition; do not automatically recreate retired IBM tables.",
                    "`select 1 from maxobject where objectname = <object>` on the target returns no row, and no customisation references the object.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.OBJECT_GONE_AND_UNUSED)),
            Map.entry("type-changed", new Remediation(
                    Owner.DEVELOPER,
                    "Validate existing values and every cited consumer against the new type, including case, rounding, range and truth semantics. A metadata difference alone does not establish a failing operation.",
                    "Each cited site has been read against the new type and either changed or recorded as unaffected, with the reason.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("length-changed", new Remediation(
                    Owner.DEVELOPER,
                    "Check anything that pads, truncates or length-validates the attribute, and the receiving side of every integration that carries it.",
                    "No cited site assumes the old length, and every integration carrying the attribute accepts the new one — tested against the target, not reasoned about.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("scale-changed", new Remediation(
                    Owner.DEVELOPER,
                    "Check arithmetic and rounding at every cited site, and any total that has to reconcile.",
                    "A worked example at the new scale reconciles against the same example at the old one, or the difference is accepted and recorded.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("required-changed", new Remediation(
                    Owner.DEVELOPER,
                    "Verify a supplied value or target initialization/default on every insert path, including integrations, scripts and data loads. Validate autokey setup where declared and backfill existing nulls.",
                    "An insert of the object through each path succeeds on the target.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("persistence-changed", new Remediation(
                    Owner.DEVELOPER,
                    "A non-persistent attribute is not in the table. Anything that queries, indexes, reports on or joins to it stops working, even though reading it through the MBO still does.",
                    "No SQL, report or integration references the attribute as a column on the target.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("relationship-removed", new Remediation(
                    Owner.DEVELOPER,
                    "Replace the traversal. A `getMboSet` on a relationship the target does not define returns nothing or throws, depending on where it is called.",
                    "`select 1 from maxrelationship where name = <relationship>` on the target returns no row, and no cited site traverses it.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.RELATIONSHIP_GONE_AND_UNUSED)),
            Map.entry("class-differs", new Remediation(
                    Owner.PARTNER,
                    "Confirm the implementing class against the target system's own `MAXOBJECT.CLASSNAME`. This is a difference in installed industry solutions, not a release change, so our side of it is a guess about their install.",
                    "`select classname from maxobject where objectname = <object>` on the target matches what any custom MBO extends.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("solution-collision", new Remediation(
                    Owner.PARTNER,
                    "Two of the installed add-ons define the same column differently. Install order decides which definition the system carries and no IBM artefact records it, so this one is read off the system rather than worked out — the composed baseline leaves the column's type unknown until you do.",
                    "`select maxtype, length, scale, required from maxattribute where objectname = <object> and attributename = <attribute>` on the system returns one row, it is recorded against this finding, and it is the definition the customisation assumes.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("solution-collision-agreed", new Remediation(
                    Owner.PARTNER,
                    "Record that the column has more than one owner. Every add-on here that states a definition states the same one, so there is nothing to decide about its type — what to carry forward is that retiring one of these add-ons does not on its own remove the column, and a migration plan that assumes it does will leave it behind.",
                    "The column's owning add-ons are listed against the object in the cutover plan, and `select maxtype, length from maxattribute where objectname = <object> and attributename = <attribute>` on the system matches the agreed definition.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("solution-stack-class-unknown", new Remediation(
                    Owner.PARTNER,
                    "Read the implementing class off the system. More than one add-on extends this object, and no solution's `.dbc` declares a classname on a base object — so neither this assessment nor any other reading of IBM's shipped data can tell you what it is. Anything that extends or replaces the MBO needs the real one first.",
                    "`select classname from maxobject where objectname = <object>` on the system returns a row, it is recorded against this finding, and every custom MBO for the object extends that class.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("solution-stack-object-contested", new Remediation(
                    Owner.PARTNER,
                    "Two of the installed add-ons each create this object with their own definition and their own implementing class. Establish which one the system actually has before anything is written against it or migrated from it.",
                    "`select classname, description from maxobject where objectname = <object>` on the system returns one row, it is recorded against this finding, and the customisation is written against that definition.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("screen-control-unknown", new Remediation(
                    Owner.CONFIGURER,
                    "Identify the base, add-on or vendor provider and confirm the installed target registry. Replace the control only when incompatibility is established.",
                    "The screen imports into the target's Application Designer without error and renders.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("screen-property-unknown", new Remediation(
                    Owner.CONFIGURER,
                    "Remove the property or replace it with the one the target defines for that control.",
                    "The screen imports into the target's Application Designer without error and the control behaves as intended.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.SCREEN_CLEAN)),
            Map.entry("screen-inputmode-unknown", new Remediation(
                    Owner.CONFIGURER,
                    "Use an `inputmode` the target's INPUTMODE domain carries.",
                    "The value appears in `select value from synonymdomain where domainid = 'INPUTMODE'` on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.SCREEN_CLEAN)),
            Map.entry("screen-role-based", new Remediation(
                    Owner.PARTNER,
                    "Establish, on the target system, whether the application is still served from this Application Designer presentation or from the role-based application store. Where it is the store, the presentation is not what users see, and the customisation in it has to be rebuilt in the newer application rather than migrated. mxh cannot answer this from the customer's export: the definition is held as a binary the dictionary does not describe.",
                    "`select appid, version, ismobile from mafappdata where appid = <application>` on the target returns no row — so the presentation is the definition in use — or it returns one and the customisation has been re-applied in that application and opened on the target to confirm it.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("screen-field-missing", new Remediation(
                    Owner.CONFIGURER,
                    "The screen binds a field the target does not have. Re-apply the attribute or unbind the control — binding to a column that is not there does not fail at import.",
                    "The screen renders on the target with the field populated, or the control is gone.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.SCREEN_CLEAN)),
            Map.entry("config-attribute-missing", new Remediation(
                    Owner.CONFIGURER,
                    "Re-point or retire the expression. The column it names is gone at the target, and an escalation, workflow condition or communication template that names a missing column does not fail at import — it fails on its first run, and then every run.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the target returns a row, or the expression no longer names it and has fired once on the target.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ATTRIBUTE_PRESENT_OR_OPEN_QUESTION)),
            Map.entry("config-attribute-changed", new Remediation(
                    Owner.CONFIGURER,
                    "Read the expression against the new definition. A column that changed type or length under a condition or a template still evaluates — differently. Confirm the comparison, the format and the length assumptions still hold.",
                    "The expression has been read against the target definition and either changed or recorded as unaffected, with the reason.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("config-local-extension", new Remediation(
                    Owner.DBA,
                    "Carry the column forward before the configuration runs on the target. The expression names your own field, which an in-place upgrade carries across; confirm it is there.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the upgraded system returns a row.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ATTRIBUTE_PRESENT_OR_OPEN_QUESTION)),
            Map.entry("config-object-missing", new Remediation(
                    Owner.CONFIGURER,
                    "Decide what the configuration runs against at the target. Its object is gone, so the row either moves to the replacement object or is retired.",
                    "`select 1 from maxobject where objectname = <object>` on the target returns a row, or the configuration row has been re-pointed or retired, recorded.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("config-class-removed", new Remediation(
                    Owner.DEVELOPER,
                    "Replace the class. A cron task or action pointing at a class the target no longer ships fails to load on its first schedule, with a ClassNotFoundException in the log and nothing on any screen.",
                    "The cron task definition or action names a class that loads on the target, and it has run once there.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("crontask-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Retire the instance or find its replacement. The cron task it schedules is not shipped at the target, so the instance has nothing to run.",
                    "No active instance of the cron task remains on the target, or it schedules a task the target ships.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("property-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Check what read the property. The target no longer defines it, so the value you set is ignored; whatever behaviour it configured has moved or gone.",
                    "The property's intent has been re-applied through its replacement on the target, or recorded as no longer needed.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("code-pattern", new Remediation(
                    Owner.DEVELOPER,
                    "Replace the construct the rule names with the supported equivalent its record states. The match is literal, so each cited line is a place to change or to justify.",
                    "Each cited line has been changed to the supported equivalent, or kept with a reason, and the change has been exercised on the target with the result recorded. A literal match shows where to look; only the target shows the replacement works.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("behaviour-change", new Remediation(
                    Owner.PARTNER,
                    "Test the behaviour on the target with the customer's own data. The record states what changed and where; whether the customisation that names it depends on the old behaviour is a test, not a reading.",
                    "The trigger the record describes has been exercised on the target, and the customisation that names it behaves as intended, with the result recorded.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("maf-intobject-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Re-point the application's datasource. The object structure it reads through is not shipped at the target, so the page opens empty; find the target's equivalent structure or define your own.",
                    "Every datasource in the application names an object structure the target defines, and the page has loaded data on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("maf-intobject-unknown", new Remediation(
                    Owner.PARTNER,
                    "Supply the object structure's schema under object-structures, or confirm it exists on the target. Until then the datasource's fields are not checked.",
                    "The structure's schema is in the package, or the datasource has loaded data on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("maf-attribute-missing", new Remediation(
                    Owner.CONFIGURER,
                    "Re-bind or remove the field. The column the application binds is gone at the target; the page renders with the field empty, or the datasource fails on it.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the target returns a row, or the application no longer binds it and its page has opened on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ATTRIBUTE_PRESENT_OR_OPEN_QUESTION)),
            Map.entry("maf-attribute-changed", new Remediation(
                    Owner.CONFIGURER,
                    "Open the page on the target with the field populated. The column is redefined; a length or type the page assumes may not hold.",
                    "The page has been opened on the target with the field populated and reads correctly.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("maf-element-unknown", new Remediation(
                    Owner.CONFIGURER,
                    "Replace the element with one IBM's own applications use at the target, or ship the component that renders it with the application. None of IBM's applications use it, so the framework has nothing to render it with.",
                    "The application builds on the target and the page that used the element renders, or the element is gone from the definition.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.SCREEN_CLEAN)),
            Map.entry("maf-property-unknown", new Remediation(
                    Owner.CONFIGURER,
                    "Rename the property to the one IBM's own applications use for the same effect, or remove it. The framework ignores a property it does not know, silently.",
                    "The page renders on the target with the effect the property was meant to have, or the property is gone from the definition.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.SCREEN_CLEAN)),
            Map.entry("maf-app-shipped", new Remediation(
                    Owner.CONFIGURER,
                    "Re-apply the changes on IBM's build of the application at the target. The upgrade installs IBM's version; a definition exported from the older build is not carried over.",
                    "Every change in the definition is present in the application at the target's version, and its pages render.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("maf-local-extension", new Remediation(
                    Owner.CONFIGURER,
                    "Carry the column forward and confirm the object structure the application reads through still exposes it on the target.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the upgraded system returns a row, and the page shows the field populated.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ATTRIBUTE_PRESENT_THEN_ON_THE_SYSTEM)),
            Map.entry("source-level-unsupported", new Remediation(
                    Owner.PARTNER,
                    "Bring the source to a level the Manage upgrade accepts before anything else: apply the `7.6.1.3` fix pack (`7.6.1.2` and `7.6.0.10` are also accepted). IBM's upgrade refuses any other classic level at its own gate, so no finding below this one can be closed on the target until it is done.",
                    "`MAXVARS.MAXUPG` on the source used for cutover reads the `V7613` series (or `V7612`, `V76010`), and the assessment has been run again from that level.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("source-release-mismatch", new Remediation(
                    Owner.PARTNER,
                    "Settle which level the source is at. The manifest and MAXVARS disagree, and every difference in the assessment is measured from the declared level.",
                    "estate.release in the manifest matches the MAXUPG series in the export, and the assessment has been run again.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ON_THE_SYSTEM)),
            Map.entry("intobject-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Re-point the channel or service. The object structure it moves is not shipped at the target, so the first message through it fails on a structure the target does not define; find the target's equivalent structure, or define your own.",
                    "Every publish channel and enterprise service names an object structure the target defines, and one message has gone through each on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("domain-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Re-home the values. The domain your values extend is not shipped at the target; the attributes that used it now validate against something else, or nothing.",
                    "Every attribute that used the domain on the source validates against a domain the target carries, with your values present.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("domain-value-missing", new Remediation(
                    Owner.CONFIGURER,
                    "Re-map the synonym. Its internal value is not one the target's domain carries, so a status set to it will not resolve to a value the application understands.",
                    "The synonym's maxvalue is one the target domain carries, confirmed on the target.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("screen-field-local-extension", new Remediation(
                    Owner.CONFIGURER,
                    "Confirm the column on the upgraded system, then leave the screen alone. The field is your own column, which an in-place upgrade carries forward; the stock target dictionary not listing it is expected, not a broken binding. If the column is not there after the upgrade, re-apply it — a database change — before the screen is opened.",
                    "`select 1 from maxattribute where objectname = <object> and attributename = <attribute>` on the upgraded system returns a row, and the screen renders with the field populated.",
                    ReadFrom.CUSTOMER_DICTIONARY, Check.ATTRIBUTE_PRESENT_THEN_ON_THE_SYSTEM)),
            Map.entry("screen-path-field-missing", new Remediation(
                    Owner.CONFIGURER,
                    "The screen reaches this field through a relationship and the target does not have the column at the far end. Re-apply the attribute on that object or unbind the control — a binding through a dead path does not fail at import, it renders empty.",
                    "The screen renders on the target with the field populated, or the control is gone.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.SCREEN_CLEAN)),
            Map.entry("screen-path-field-missing-shipped-graph", new Remediation(
                    Owner.PARTNER,
                    "Confirm the relationship first, then act. The path was followed using IBM's shipped relationship graph because the supplied MAXRELATIONSHIP export does not define that hop, so the object at the end of it is an assumption about the install. If their own definition agrees, this is a missing field and the configurer re-applies it or unbinds the control; if it does not, the field lands on a different object and this finding does not apply.",
                    "`select child from maxrelationship where parent = <parent> and name = <relationship>` on the target returns the object this finding assumed, and then either the attribute exists on that object or the control is gone. Both halves recorded.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("restriction-object-missing", new Remediation(
                    Owner.CONFIGURER,
                    "Decide what this group should see on the target and re-point or retire the restriction. The row survives the upgrade and the object it names does not, so the restriction silently stops applying rather than failing — nothing errors and nothing logs it.",
                    "The restriction has been re-pointed at the object that replaced it, or removed, and a member of that group has been signed in on the target and confirmed to see what they should. Both halves recorded.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("restriction-attribute-missing", new Remediation(
                    Owner.CONFIGURER,
                    "Re-point the restriction at the column that replaced this one, or retire it. Until then the condition it applies no longer matches anything, so rows this group was not meant to see become visible — with nothing in any log to say when that started.",
                    "The restriction names a column the target dictionary carries, and a member of that group signed in on the target sees only what they should. The second half is the one that matters: a re-pointed restriction that matches the wrong rows fails the same way, quietly.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM)),
            Map.entry("grant-app-removed", new Remediation(
                    Owner.CONFIGURER,
                    "Confirm what replaced the application at the target and re-grant against it, or withdraw the grant. A grant pointing at an application the release dropped is not a security hole, but it is a group of people whose menu is about to lose something they use.",
                    "Each named group has been checked on the target: either it holds the equivalent grant on whatever replaced the application, or the grant has been withdrawn and the people affected told. Recorded per group, not in aggregate.",
                    ReadFrom.SHIPPED_EVIDENCE, Check.ON_THE_SYSTEM))
    );

    /**
     * Throws on an uncovered kind rather than letting a partner report show a blank remediation.
     */
    public static Remediation forKind(String kind) {
        // Every value in the table is non-null, because Map.ofEntries refuses nulls, so a null
        // here can only mean the kind has no row. A null kind does not reach this check:
        // Map.ofEntries maps do not permit null keys, so the lookup itself fails.
        Remediation r = BY_KIND.get(kind);
        // This is where an uncovered kind is caught, before a partner report can show a row with
        // no owner, action or closure test.
        if (r == null) {
            // The message names the kind and the class to extend. For forKind("widget-gone") it
            // starts "no remediation for finding kind 'widget-gone'." and ends by pointing at
            // Remediation, the simple name of this record.
            throw new HarnessException("no remediation for finding kind '" + kind
                    + "'. Every kind needs an owner, an action and a closure test before it can appear in a partner report — add it to "
                    + Remediation.class.getSimpleName() + ".");
        }
        // Every call for the same kind returns the same shared instance. Its components are
        // strings and enum constants, so a caller cannot change the row through it;
        // forKind("class-removed") always yields the DEVELOPER row with SHIPPED_EVIDENCE and
        // TYPE_UNREFERENCED.
        return r;
    }

    /**
     * Lets a caller test a kind without the exception forKind raises for an uncovered kind.
     * Matching is exact and case-sensitive, as in forKind, and a null kind fails here too instead
     * of returning false, because the map does not permit null keys.
     */
    public static boolean knows(String kind) {
        return BY_KIND.containsKey(kind);
    }

    /**
     * Returns the table's key view, which cannot be modified, so adding or removing a kind always
     * means editing BY_KIND. Map.ofEntries leaves iteration order unspecified and unrelated to the
     * order the rows are written in, so a caller that prints or compares the kinds in a fixed
     * order has to sort them first.
     */
    public static Set<String> kinds() {
        return BY_KIND.keySet();
    }
}
