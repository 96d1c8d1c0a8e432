/*
 * Holds the configuration payload that Gson turns into one Config tree: company settings, the
 * definitions of asset, client and order fields, and the user. The classes only hold data and have
 * no methods beyond those that data classes generate. Gson fills each property from the JSON key
 * given in its SerializedName annotation, descends into nested classes for nested objects, and
 * builds List elements by their declared type. Some nested names repeat at different depths, such
 * as Company, Type and Permission. Kotlin resolves each use to the nearest enclosing declaration,
 * so the same name can stand for unrelated shapes.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName
import com.beldaren.remonlineowner.enums.Permissions

/**
 * The root splits into three independent branches: company settings, field definitions and the
 * user. Code that reads one of them does not depend on the other two.
 */
data class Config(
    @SerializedName("company")
    val company: Company,
    @SerializedName("fields")
    val fields: Fields,
    @SerializedName("user")
    val user: User
) {
    /**
     * The company keys are upper case, and Gson matches SerializedName keys exactly, so the case
     * must stay as written. Of the lists here, only empoyees is nullable. decimalSep and rankSep
     * are Char, and Gson accepts them only as one-character JSON strings. A longer string makes
     * parsing fail with a JsonSyntaxException.
     */
    data class Company(
        @SerializedName("BRANCHES")
        val branches: List<Branches>,
        @SerializedName("CURRENCY")
        val currency: String,
        @SerializedName("CURRENCY_NAME")
        val currencyName: String,
        @SerializedName("CURRENCY_SYMBOL")
        val currencySymbol: String,
        @SerializedName("CURRENCY_SYMBOL_LEFT")
        val currencySymbolLeft: Boolean,
        @SerializedName("EMPLOYEES")
        val empoyees: List<Empoyees>?,
        @SerializedName("ID")
        val id: Int,
        @SerializedName("MARGINS")
        val margins: List<Margins>,
        @SerializedName("NAME")
        val name: String,
        @SerializedName("ORDER_TYPES")
        val orderTypes: List<OrderTypes>,
        @SerializedName("PHONE_TYPES")
        val phoneTypes: List<PhoneTypes>,
        @SerializedName("STATUSES")
        val statuses: List<Statuses>,
        @SerializedName("WEEK_START")
        val weekStart: String,
        @SerializedName("CASHBOXES")
        val cashBoxes: List<CashBox>,
        @SerializedName("TAXES")
        val taxes: Taxes,
        @SerializedName("LICENSE")
        val license: License,
        @SerializedName("DECIMAL_SEP")
        val decimalSep: Char,
        @SerializedName("RANK_SEP")
        val rankSep: Char,
        @SerializedName("DATE_FORMAT")
        val dateFormat: String,
        @SerializedName("TIME_FORMAT")
        val timeFormat: String,
        @SerializedName("PHONEMASK")
        val phoneMask: String
    ) {
        // The employees list reuses the Empoyees type from Company. Inside a cash box it has its
        // own entries, separate from Company.empoyees. permissions holds raw Int codes, not the
        // Permissions enum used by User.
        data class CashBox(
            @SerializedName("balance")
            val balance: Double,
            @SerializedName("branch")
            val branch: Branch,
            @SerializedName("employees")
            val employees: List<Empoyees>,
            @SerializedName("id")
            val id: Int,
            @SerializedName("isGlobal")
            val isGlobal: Boolean,
            @SerializedName("isVirtual")
            val isVirtual: Boolean,
            @SerializedName("permissions")
            val permissions: List<Int>,
            @SerializedName("terminalId")
            val terminalId: Int,
            @SerializedName("terminalName")
            val terminalName: String,
            @SerializedName("title")
            val title: String,
            @SerializedName("type")
            val type: Int
        ) {
            /**
             * This Branch holds only an id, unlike the fuller Branches entries on Company.
             */
            data class Branch(
                @SerializedName("id")
                val id: Int
            )
        }

        // color and icon come in as Int values, not as strings or resources. Archived, deleted and
        // virtual entries stay in the list, because nothing here filters on these flags.
        data class Branches(
            @SerializedName("archived")
            val archived: Boolean,
            @SerializedName("color")
            val color: Int,
            @SerializedName("deleted")
            val deleted: Boolean,
            @SerializedName("icon")
            val icon: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("name")
            val name: String,
            @SerializedName("virtual")
            val virtual: Boolean
        )

        // Every parameter has a default, so Kotlin also generates a no-argument constructor. Gson
        // uses it, which means a key missing from the JSON leaves that property at null instead of
        // failing. The property branches is filled from the key branchIds, not from a key named
        // branches.
        data class Empoyees(
            @SerializedName("counterparty")
            val counterparty: Counterparty? = null,
            @SerializedName("id")
            val id: Int? = null,
            @SerializedName("phone")
            val phone: String? = null,
            @SerializedName("isDeleted")
            val isDeleted: Boolean? = null,
            @SerializedName("permission")
            val permission: Permission? = null,
            @SerializedName("branchIds")
            val branches: List<Int>? = null,
            @SerializedName("role")
            val role: Role? = null
        ) {
            /**
             * A nested object with the display name and id of the counterparty linked to an
             * employee.
             */
            data class Counterparty(
                @SerializedName("fullname")
                val fullname: String,
                @SerializedName("id")
                val id: Int
            )

            /**
             * The role arrives as an id and name pair, not as an enum, so new roles need no code
             * change to parse.
             */
            data class Role(
                @SerializedName("id")
                val id: Int,
                @SerializedName("name")
                val name: String
            )

            /**
             * Both flags default to null, so Gson can build this object through the no-argument
             * constructor. Callers must treat null as its own case, distinct from false.
             */
            data class Permission(
                @SerializedName("isManager")
                val isManager: Boolean? = null,
                @SerializedName("isEngineer")
                val isEngineer: Boolean? = null
            )
        }

        // activeTill is nullable while paidTill is not, so only the active date may be absent from
        // a payload.
        data class License(
            @SerializedName("ACTIVE_TILL")
            val activeTill: Long?,
            @SerializedName("PAID_TILL")
            val paidTill: Long,
            @SerializedName("TYPE")
            val type: Int
        )

        // Inside Margins, the name Company resolves to the nested class below, which carries only
        // pk. The big Config.Company is not used here. margin is an Int, and roles is a list of
        // role ids.
        data class Margins(
            @SerializedName("company")
            val company: Company,
            @SerializedName("id")
            val id: Int,
            @SerializedName("margin")
            val margin: Int,
            @SerializedName("roles")
            val roles: List<Int>,
            @SerializedName("title")
            val title: String
        ) {
            // Shadows the enclosing Company inside Margins
            data class Company(
                @SerializedName("pk")
                val pk: Int
            )
        }

        // Deleted order types still arrive in the list, flagged by deleted, because nothing in
        // this class removes them.
        data class OrderTypes(
            @SerializedName("deleted")
            val deleted: Boolean,
            @SerializedName("id")
            val id: Int,
            @SerializedName("initial_status_id")
            val initialStatusId: Int,
            @SerializedName("title")
            val title: String
        )

        data class PhoneTypes(
            @SerializedName("id")
            val id: Int,
            @SerializedName("title")
            val title: String
        )

        // comment is the only var in the model and has no SerializedName, so Gson matches it by
        // the field name comment. Because it is a constructor property, it takes part in equals,
        // hashCode and copy. Setting it therefore changes how two otherwise equal statuses
        // compare. rolesCanSee and rolesCanSet may be null when the keys are absent. nextStatuses
        // lists ids as plain Ints.
        data class Statuses(
            @SerializedName("color")
            val color: String,
            @SerializedName("display_in_overdue")
            val displayInOverdue: Boolean,
            @SerializedName("id")
            val id: Int,
            @SerializedName("instance")
            val instance: Int,
            @SerializedName("name")
            val name: String,
            @SerializedName("roles_can_see")
            val rolesCanSee: RolesCanSee?,
            @SerializedName("roles_can_set")
            val rolesCanSet: RolesCanSet?,
            @SerializedName("group")
            val group: Group,
            @SerializedName("required_field")
            val requiredField: Int,
            @SerializedName("should_move_asset")
            val shouldMoveAsset: Boolean,
            @SerializedName("next_statuses")
            val nextStatuses: List<Int>,
            var comment:String? = null
        ) {
            /**
             * Groups carry their own id, idx and type numbers plus a list of instance numbers.
             * Statuses refer to the whole Group object, not to a group id.
             */
            data class Group(
                @SerializedName("id")
                val id: Int,
                @SerializedName("idx")
                val idx: Int,
                @SerializedName("instances")
                val instances: List<Int>,
                @SerializedName("name")
                val name: String,
                @SerializedName("type")
                val type: Int
            )

            /**
             * The ids and names come as two separate lists. This class does not pair them, so any
             * matching by position is left to the reader of the data.
             */
            data class RolesCanSee(
                @SerializedName("ids")
                val ids: List<Int>,
                @SerializedName("names")
                val names: List<String>
            )

            data class RolesCanSet(
                @SerializedName("ids")
                val ids: List<Int>,
                @SerializedName("names")
                val names: List<String>
            )
        }

        // recalculate is kept as a raw String, not a Boolean or enum, so its values pass through
        // unchanged.
        data class Taxes(
            @SerializedName("ENABLED")
            val enabled: Boolean,
            @SerializedName("RECALCULATE")
            val recalculate: String,
            @SerializedName("RULES")
            val rules: RULES
        ) {
            /**
             * posting is typed List<Any>, so Gson builds each element from the JSON itself.
             * Objects become LinkedTreeMap, arrays become ArrayList, numbers become Double, and
             * strings and booleans keep their types. Callers have to cast.
             */
            data class RULES(
                @SerializedName("ORDER")
                val order: List<ORDER>,
                @SerializedName("POSTING")
                val posting: List<Any>
            ) {
                /**
                 * rate is a Double, and branchIds limits which branches the rule covers. isEnabled
                 * is a per-rule flag, separate from Taxes.enabled.
                 */
                data class ORDER(
                    @SerializedName("branchIds")
                    val branchIds: List<Int>,
                    @SerializedName("branchType")
                    val branchType: String,
                    @SerializedName("code")
                    val code: String,
                    @SerializedName("id")
                    val id: Int,
                    @SerializedName("isEnabled")
                    val isEnabled: Boolean,
                    @SerializedName("name")
                    val name: String,
                    @SerializedName("nameForDocuments")
                    val nameForDocuments: String,
                    @SerializedName("rate")
                    val rate: Double,
                    @SerializedName("revision")
                    val revision: Int,
                    @SerializedName("type")
                    val type: String
                )
            }
        }
    }

    /**
     * Field definitions are grouped by the entity they describe. Each group has its own Type class
     * with different columns.
     */
    data class Fields(
        @SerializedName("asset")
        val asset: List<Asset>,
        @SerializedName("client")
        val client: List<Client>,
        @SerializedName("order")
        val order: List<Order>
    ) {
        /**
         * Within Asset, the name Type resolves to Asset.Type. That type carries deletion and
         * after-creation locks and order visibility per position.
         */
        data class Asset(
            @SerializedName("company_id")
            val companyId: Int,
            @SerializedName("custom")
            val custom: Boolean,
            @SerializedName("field_type")
            val fieldType: Int,
            @SerializedName("formentry")
            val formentry: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("is_editable")
            val isEditable: Boolean,
            @SerializedName("name")
            val name: String,
            @SerializedName("size")
            val size: Int,
            @SerializedName("ticket_key")
            val ticketKey: String,
            @SerializedName("title")
            val title: String,
            @SerializedName("types")
            val types: List<Type>,
            @SerializedName("visible")
            val visible: Boolean
        ) {
            /**
             * pos gives the position of the field, and required marks whether the field must be
             * filled.
             */
            data class Type(
                @SerializedName("is_forbidden_after_creation")
                val isForbiddenAfterCreation: Boolean,
                @SerializedName("is_forbidden_for_deletion")
                val isForbiddenForDeletion: Boolean,
                @SerializedName("order_visible")
                val orderVisible: Boolean,
                @SerializedName("pos")
                val pos: Int,
                @SerializedName("required")
                val required: Boolean
            )
        }

        /**
         * Only Client has requestUrl, and it is nullable. Its Type adds defaultValue and juridical
         * in place of the lock flags that Asset and Order use.
         */
        data class Client(
            @SerializedName("company_id")
            val companyId: Int,
            @SerializedName("custom")
            val custom: Boolean,
            @SerializedName("field_type")
            val fieldType: Int,
            @SerializedName("formentry")
            val formentry: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("is_editable")
            val isEditable: Boolean,
            @SerializedName("name")
            val name: String,
            @SerializedName("request_url")
            val requestUrl: String?,
            @SerializedName("size")
            val size: Int,
            @SerializedName("ticket_key")
            val ticketKey: String,
            @SerializedName("title")
            val title: String,
            @SerializedName("types")
            val types: List<Type>,
            @SerializedName("visible")
            val visible: Boolean
        ) {
            /**
             * defaultValue is a String for every field type. Any conversion to the field's real
             * type happens outside this class.
             */
            data class Type(
                @SerializedName("default_value")
                val defaultValue: String,
                @SerializedName("juridical")
                val juridical: Boolean,
                @SerializedName("order_visible")
                val orderVisible: Boolean,
                @SerializedName("pos")
                val pos: Int,
                @SerializedName("required")
                val required: Boolean
            )
        }

        /**
         * values arrives as a single String, not a list. book_id keeps its snake_case property
         * name and is nullable, so fields without a book leave it null.
         */
        data class Order(
            @SerializedName("company_id")
            val companyId: Int,
            @SerializedName("custom")
            val custom: Boolean,
            @SerializedName("field_type")
            val fieldType: Int,
            @SerializedName("formentry")
            val formentry: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("is_editable")
            val isEditable: Boolean,
            @SerializedName("name")
            val name: String,
            @SerializedName("size")
            val size: Int,
            @SerializedName("ticket_key")
            val ticketKey: String,
            @SerializedName("title")
            val title: String,
            @SerializedName("types")
            val types: List<Type>,
            @SerializedName("values")
            val values: String,
            @SerializedName("visible")
            val visible: Boolean,
            @SerializedName("book_id")
            val book_id:Int?
        ) {
            /**
             * Here orderTypeId ties each entry to one order type, so one field can carry several
             * Type entries with different positions or required flags.
             */
            data class Type(
                @SerializedName("is_forbidden_after_creation")
                val isForbiddenAfterCreation: Boolean,
                @SerializedName("is_forbidden_for_deletion")
                val isForbiddenForDeletion: Boolean,
                @SerializedName("ordertype_id")
                val orderTypeId: Int,
                @SerializedName("pos")
                val pos: Int,
                @SerializedName("required")
                val required: Boolean
            )
        }
    }

    /**
     * PHONES and phone are separate keys because Gson matches case exactly. phones is a list of
     * Phone objects, and phone is an optional plain String. permissions is parsed into the
     * Permissions enum, with Gson matching constant names or their SerializedName values.
     */
    data class User(
        @SerializedName("ACCESS")
        val access: Access,
        @SerializedName("AVATAR_URL")
        val avatarUrl: String,
        @SerializedName("EMAIL")
        val email: String,
        @SerializedName("EMPLOYEE_ID")
        val employeeId: Int,
        @SerializedName("ID")
        val id: Int,
        @SerializedName("NAME")
        val name: String,
        @SerializedName("PHONES")
        val phones: List<Phone>,
        @SerializedName("phone")
        val phone: String?,
        @SerializedName("PERMISSIONS")
        val permissions: List<Permissions>
    ) {
        /**
         * Within User, Permission resolves to User.Permission, with accessLvl and numeric
         * permissions. It is not Empoyees.Permission, which has the manager and engineer flags.
         * branch holds branch ids as plain Ints.
         */
        data class Access(
            @SerializedName("branch")
            val branch: List<Int>,
            @SerializedName("cashbox")
            val cashbox: List<Permission>
        )

        /**
         * integration is an Int code and spec a raw String. Neither is interpreted here.
         */
        data class Phone(
            @SerializedName("id")
            val id: Int,
            @SerializedName("name")
            val name: String,
            @SerializedName("integration")
            val integration: Int,
            @SerializedName("spec")
            val spec: String
        )

        /**
         * Each entry pairs a cash box id with an access level and a list of Int permission codes,
         * mirroring the Int codes in CashBox.permissions.
         */
        data class Permission(
            @SerializedName("access_lvl")
            val accessLvl: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("permissions")
            val permissions: List<Int>
        )
    }
}
