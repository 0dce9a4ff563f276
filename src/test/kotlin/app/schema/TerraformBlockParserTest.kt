/*
 * Checks TerraformBlockParser.parseBlocks on HCL text. It verifies which blocks come out and in
 * what order, with their kind, type and name, top-level attributes and for_each expression. It
 * also checks the references found inside attribute values, including each reference's kind,
 * target and, for map values, the owning attribute and key.
 */
package app.schema

import com.altatix.diagram.infra.TfRef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TerraformBlockParserTest {
    @Test
    fun `blocks, locals, attributes and references are read from a file`() {
        val content = """
            terraform {
              required_version = ">= 1.0"
            }

            variable "zones" {
              type = list(string)
            }

            locals {
              env  = "prod"
              zone = var.zones
            }

            resource "aws_subnet" "this" {
              for_each = var.zones
              name     = local.env
              tags = {
                Name = aws_vpc.main.id
              }
            }

            data "aws_ami" "ubuntu" {
              most_recent = true
            }

            module "net" {
              source = "./net"
              ami    = data.aws_ami.ubuntu.id
            }

            output "vpc" {
              value = module.net.vpc_id
            }
        """.trimIndent()
        val blocks = TerraformBlockParser.parseBlocks("infra/main.tf", content)
        // The terraform block produces nothing, and the locals block splits into one "local" block
        // per entry, so seven source blocks give seven results in source order.
        assertEquals(listOf("variable", "local", "local", "resource", "data", "module", "output"), blocks.map { it.kind })
        assertEquals(
            listOf("zones" to "zones", "env" to "env", "zone" to "zone", "aws_subnet" to "this", "aws_ami" to "ubuntu", "net" to "net", "vpc" to "vpc"),
            blocks.map { it.type to it.name },
        )
        // Destructuring here reaches only five components, so drop(5) is used to pick out the
        // module and output blocks.
        val (variable, env, zone, subnet, data) = blocks
        val (module, output) = blocks.drop(5)
        // Attribute values are kept as raw expression text, and string literals lose their quotes,
        // as "prod" shows.
        assertEquals(mapOf("type" to "list(string)"), variable.attributes)
        assertEquals(mapOf("env" to "prod"), env.attributes)
        assertEquals(listOf("var"), zone.references.map { it.kind })
        assertEquals("for_each = var.zones", subnet.forEachExpr)
        // A nested map value is kept on one line as "{ Name = aws_vpc.main.id }".
        assertEquals(mapOf("for_each" to "var.zones", "name" to "local.env", "tags" to "{ Name = aws_vpc.main.id }"), subnet.attributes)
        assertEquals(listOf("var", "local", "resource"), subnet.references.map { it.kind })
        val vpc = subnet.references.last()
        // For a reference inside a map, owner is the attribute holding the map, and both
        // propertyName and accessKey are the map key.
        assertEquals(listOf("aws_vpc", "main", "tags", "Name", "Name"), listOf(vpc.resourceType, vpc.name, vpc.owner, vpc.propertyName, vpc.accessKey))
        assertEquals(emptyList<TfRef>(), data.references)
        assertEquals(listOf("data:aws_ami:ubuntu"), module.references.map { "${it.kind}:${it.resourceType}:${it.name}" })
        assertEquals(listOf("module:net:vpc_id"), output.references.map { "${it.kind}:${it.name}:${it.subPath}" })
        // With maps nested two deep, accessKey is the innermost key.
        val nested = TerraformBlockParser.parseBlocks("web.tf", "resource \"aws_instance\" \"web\" {\n  tags = { outer = { inner = aws_vpc.main.id } }\n}\n")
        assertEquals("inner", nested.single().references.single().accessKey)
    }

    @Test
    fun `references skip roots without an underscore and reserved words, and stop at an index`() {
        val content = """
            resource "aws_eip" "ip" {
              instance = aws_instance.web[0].id
              host     = var.db.host
              plain    = foo.bar
              zone     = each.value
              n        = count.index
              p        = path.module
              s        = self.id
              f        = lookup(var.tags, "x")
            }
        """.trimIndent()
        val refs = TerraformBlockParser.parseBlocks("eip.tf", content).single().references
        // Eight attributes give only three references. foo.bar is skipped for lacking an
        // underscore, and each, count, path and self are reserved. aws_instance.web[0].id stops at
        // the index, so fieldName is null. var.db.host keeps "host" as fieldName, and var.tags is
        // still found inside the lookup call.
        assertEquals(
            listOf("resource:aws_instance:web:null:instance", "var::db:host:host", "var::tags:null:f"),
            refs.map { "${it.kind}:${it.resourceType}:${it.name}:${it.fieldName}:${it.owner}" },
        )
    }
}
